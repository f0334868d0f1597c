/*
 * Declares every call the app makes to its server, grouped by area: login and session details,
 * shared reminders, the life blueprint, daily actions, weekly, monthly and yearly goals, friends,
 * and shared resources with file upload. The getters such as getUserId read back what the last
 * successful Login stored, so they only hold the user's values after it. Reads hand back rows as
 * string maps, and writes report success as a boolean.
 */
package cn.zenvora.actionblog_per.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

// 与服务器的接口: 失败或无数据返回 null, 成功返回 true
public interface IProtocol {
	// 登录与会话
	public Hashtable<String, String> Login(String userName, String passWord);
	public String getUsertype();
	public String getUserId();
	public String getName();
	public String getUserName();
	public String getUserPasw();
	public String getExp();
	/**
	 * Ids of the rows from the latest one-argument GetDay, in the same order; Protocol sets it to
	 * null when that fetch fails or times out.
	 */
	public String[] getDayid();
	/**
	 * In Protocol the text holds a version and a download address joined by "::", and is null when
	 * that separator is absent.
	 */
	public String GetVersion();
	/**
	 * Gives back the server's message text rather than a success flag.
	 */
	public String Confirm(String code);

	// 共享提醒
	public ArrayList<HashMap<String, String>> GetNewmsg();
	public boolean SetSeeState(String seestate, String id, String kind);

	// 人生蓝图
	public HashMap<String, HashMap<String, String>> GetLife();
	public boolean SetLifeNote(String type, String field, String picpath, String text);

	// 日行动
	public ArrayList<Hashtable<String, String>> GetDay(String date);
	public Hashtable<String, String> GetDay(String date, String id);
	/**
	 * Positional parameters map to form fields of the same names; Protocol sends 23 of these 25,
	 * leaving out unused20 and unused23.
	 */
	public boolean AddDayNote(String level, String type, String typeid,
			String startdate, String enddate, String starttime, String endtime,
			String remindtype, String weeklyobjectives_id, String ifauthorize,
			String authorizeid, String seestate, String repeattype,
			String authorizetype, String shortmessage, String proceeding,
			String downloadurl, String originalfilename, String filesize,
			String unused20, String weather, String parentobjectivestype,
			String unused23, String location, String coordinate);
	/**
	 * Takes the record id, its ifachieve flag and content_new in addition to the AddDayNote
	 * fields, in a different order, so an AddDayNote argument list cannot be reused here.
	 */
	public boolean SetDayNote(String level, String type, String typeid,
			String startdate, String enddate, String starttime, String endtime,
			String remindtype, String weeklyobjectives_id, String ifauthorize,
			String authorizeid, String seestate, String repeattype,
			String authorizetype, String shortmessage, String proceeding,
			String id, String ifachieve, String downloadurl,
			String originalfilename, String filesize, String weather,
			String parentobjectivestype, String content_new, String location,
			String coordinate);
	public boolean DelDayNote(String id);
	public boolean SetDayNoteachieve(String id);
	/**
	 * Protocol returns an empty list when the server answers ok with no rows, unlike the other
	 * list reads, which give null in that case.
	 */
	public ArrayList<HashMap<String, String>> GetUnfinish();

	// 周目标
	public ArrayList<HashMap<String, String>> GetWeek(String year, String week, String who);
	/**
	 * The summary reads take no who argument, unlike GetWeek and GetMonth.
	 */
	public ArrayList<HashMap<String, String>> GetWeekSumup(String year, String week);
	public boolean AddWeekNote(String type, String subtype, String level,
			String monthlyobjectives_id, String content, String timelimit,
			String downloadurl, String originalfilename, String filesize,
			String parentobjectivestype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String endweek, String ofweek);
	/**
	 * The weekly, monthly and yearly setters lead with the record id where the matching Add call
	 * starts with type, and add content_new.
	 */
	public boolean SetWeekNote(String id, String subtype, String level,
			String monthlyobjectives_id, String content, String timelimit,
			String downloadurl, String originalfilename, String filesize,
			String parentobjectivestype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String content_new, String endweek);
	public boolean DelWeekNote(String id);

	// 月目标
	public ArrayList<HashMap<String, String>> GetMonth(String year, String month, String who);
	public ArrayList<HashMap<String, String>> GetMonthSumup(String year, String month);
	public boolean AddMonNote(String type, String level, String yearlyobjectives_id,
			String content, String method, String downloadurl,
			String originalfilename, String filesize, String startdate,
			String enddate, String subtype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String endmonth, String ofmonth);
	/**
	 * method_new sits beside content_new here and in SetYearNote, while the weekly and daily
	 * setters carry only content_new.
	 */
	public boolean SetMonNote(String id, String level, String yearlyobjectives_id,
			String content, String method, String downloadurl,
			String originalfilename, String filesize, String startdate,
			String enddate, String subtype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String content_new,
			String method_new, String endmonth);
	public boolean DelMonNote(String id);

	// 年目标
	public ArrayList<HashMap<String, String>> GetYear(String year, String who);
	/**
	 * Takes a single date rather than the startdate and enddate pair of AddMonNote.
	 */
	public boolean AddYearNote(String type, String subtype, String content,
			String method, String date, String downloadurl,
			String originalfilename, String filesize, String level,
			String ifauthorize, String authorizeid, String seestate,
			String authorizetype);
	public boolean SetYearNote(String id, String content, String method,
			String date, String downloadurl, String originalfilename,
			String filesize, String level, String ifauthorize,
			String authorizeid, String seestate, String authorizetype,
			String content_new, String method_new);
	public boolean DelYearNote(String id);

	// 好友
	public ArrayList<HashMap<String, String>> Search(String t, String note);
	public ArrayList<HashMap<String, String>> GetFriends();

	// 共享资源与文件
	public ArrayList<HashMap<String, String>> GetShareresourceList(String classId, String kind);
	/**
	 * Returns one row, while GetShareresourceList returns many; both take kind.
	 */
	public Hashtable<String, String> GetShareresource(String id, String kind);
	/**
	 * The only call declaring an exception: Protocol throws when the upload fails instead of
	 * returning null, and returns the stored path otherwise.
	 */
	public String UploadFile(String path) throws Exception;
}
