/*
 * Implements IProtocol over HTTP with JSON replies: each public call builds a form with form,
 * sends it through post, and turns the reply into a boolean with ok, a list with rows, or one
 * table with row or map. Login fills the per-instance session and user fields; post appends that
 * session to every later request, and queue copies the user name and password into each saved
 * write, so calls reach the server as that user only after a successful Login. A write whose
 * connection fails is saved by queue under a lock shared by all instances, and Submit resends such
 * a saved request.
 */
package cn.zenvora.actionblog_per.protocol;

import cn.zenvora.actionblog_per.DownloadFile;
import cn.zenvora.actionblog_per.Log;
import cn.zenvora.actionblog_per.Manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器客户端. 每个调用 POST 到 DownloadFile.downloadurl + 方法名, 参数为表单编码
 * (名字即行的键) 加上登录得到的 session; 应答为 JSON:
 * {"result":"ok"|"fail"|"timeout", "rows":[..], "row":{..}, "msg":..}.
 * 连不上服务器的写操作存入应用私有目录的 submits.xml, 由 NoteService 以后补交.
 */
public class Protocol implements IProtocol {
	private static final String SUBMITS = "submits.xml";
	/**
	 * Static, so writes to the same file from different Protocol instances are serialised with one
	 * another, which a per-instance lock would not do.
	 */
	private static final Object submitsLock = new Object();

	// 每个实例自己的会话
	private String session = "";
	private String userId = "";
	private String usertype = "";
	private String name = "";
	private String exp = "0";
	private String userName = "";
	private String userPasw = "";
	/**
	 * Null until GetDay(date) returns rows, and set back to null when that call times out or finds
	 * none.
	 */
	private String[] dayid = null;

	// ///////////////////////// 会话 /////////////////////////

	public Hashtable<String, String> Login(String userName, String passWord) {
		// post adds the current session, empty or left over from an earlier login, to this request
		// as to any other.
		JSONObject o = post("Login", form("account", userName, "password", passWord), null);
		if (!ok(o))
			return null;
		// Copies every reply key into the returned table and drops only result, so the caller also
		// sees the session and any other fields.
		Hashtable<String, String> user = new Hashtable<String, String>(map(o));
		user.remove("result");
		// Missing keys fall back to empty strings, except exp, which falls back to "0"; userName
		// and userPasw are kept as given so queue can store them with any saved write.
		session = user.containsKey("session") ? user.get("session") : "";
		userId = user.containsKey("id") ? user.get("id") : "";
		usertype = user.containsKey("usertype") ? user.get("usertype") : "";
		name = user.containsKey("name") ? user.get("name") : "";
		exp = user.containsKey("exp") ? user.get("exp") : "0";
		this.userName = userName;
		this.userPasw = passWord;
		return user;
	}

	public String getUsertype() {
		return usertype;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPasw() {
		return userPasw;
	}

	public String getExp() {
		return exp;
	}

	public String[] getDayid() {
		return dayid;
	}

	// "版本号::下载地址"
	public String GetVersion() {
		JSONObject o = post("GetVersion", "", null);
		// A failed or non-ok reply becomes "", which fails the contains check, so failure and a
		// malformed version both return null.
		String v = ok(o) ? o.optString("version", "") : "";
		return v.contains("::") ? v : null;
	}

	// 激活码: 返回服务器给出的提示
	public String Confirm(String code) {
		JSONObject o = post("Confirm", form("code", code), null);
		// Does not check result: any reply that carries msg, even a fail, yields that text; only a
		// missing reply or missing msg gives null.
		return o != null && o.has("msg") ? o.optString("msg") : null;
	}

	// ///////////////////////// 共享提醒 /////////////////////////

	public ArrayList<HashMap<String, String>> GetNewmsg() {
		return rows(post("GetNewmsg", "", null));
	}

	public boolean SetSeeState(String seestate, String id, String kind) {
		return ok(post("SetSeeState", form("seestate", seestate, "id", id, "kind", kind), null));
	}

	// ///////////////////////// 人生蓝图 /////////////////////////

	public HashMap<String, HashMap<String, String>> GetLife() {
		JSONObject o = post("GetLife", "", null);
		// life maps each area key to an object of fields; an area whose value is not an object is
		// skipped, and a missing life object gives null.
		JSONObject life = ok(o) ? o.optJSONObject("life") : null;
		if (life == null)
			return null;
		HashMap<String, HashMap<String, String>> res = new HashMap<String, HashMap<String, String>>();
		for (Iterator<String> it = life.keys(); it.hasNext();) {
			String area = it.next();
			JSONObject fields = life.optJSONObject(area);
			if (fields != null)
				res.put(area, map(fields));
		}
		return res;
	}

	// type 为领域下标 0..5, field 为 goal/longterm/middleterm/shortterm, text 为完整的新内容
	public boolean SetLifeNote(String type, String field, String picpath, String text) {
		return ok(post("SetLifeNote", form("type", type, "field", field, "picpath", picpath, "text", text), null));
	}

	// ///////////////////////// 日行动 /////////////////////////

	// 某天的行动; 会话过期时返回首行含 "timeout" 的列表
	public ArrayList<Hashtable<String, String>> GetDay(String date) {
		JSONObject o = post("GetDay", form("date", date), null);
		ArrayList<Hashtable<String, String>> res = new ArrayList<Hashtable<String, String>>();
		// timeout is checked before rows, because rows would treat it as a plain failure and
		// return null, hiding the expired session from the caller.
		if (o != null && "timeout".equals(o.optString("result"))) {
			dayid = null;
			Hashtable<String, String> t = new Hashtable<String, String>();
			t.put("timeout", "1");
			res.add(t);
			return res;
		}
		// rows gives null both on failure and on an ok reply without rows, so an empty day also
		// returns null and clears dayid.
		ArrayList<HashMap<String, String>> list = rows(o);
		if (list == null) {
			dayid = null;
			return null;
		}
		// ids follows the order of res, so dayid[i] is the id of the i-th returned row; a row
		// without id gets "" to keep the indexes aligned.
		String[] ids = new String[list.size()];
		for (int i = 0; i < ids.length; i++) {
			res.add(new Hashtable<String, String>(list.get(i)));
			ids[i] = list.get(i).containsKey("id") ? list.get(i).get("id") : "";
		}
		dayid = ids;
		return res;
	}

	// 按 id 取一条行动, 不论日期
	public Hashtable<String, String> GetDay(String date, String id) {
		return row(post("GetDay", form("date", date, "id", id), null));
	}

	// 参数 17-19 为附件, 20 和 23 未用 (调用方总是传 "")
	public boolean AddDayNote(String level, String type, String typeid,
			String startdate, String enddate, String starttime, String endtime,
			String remindtype, String weeklyobjectives_id, String ifauthorize,
			String authorizeid, String seestate, String repeattype,
			String authorizetype, String shortmessage, String proceeding,
			String downloadurl, String originalfilename, String filesize,
			String unused20, String weather, String parentobjectivestype,
			String unused23, String location, String coordinate) {
		// Form keys repeat the parameter names; this name starts with Add, so post saves the write
		// to submits.xml if it cannot connect.
		return ok(post("AddDayNote", form("level", level, "type", type, "typeid", typeid,
				"startdate", startdate, "enddate", enddate, "starttime", starttime, "endtime", endtime,
				"remindtype", remindtype, "weeklyobjectives_id", weeklyobjectives_id,
				"ifauthorize", ifauthorize, "authorizeid", authorizeid, "seestate", seestate,
				"repeattype", repeattype, "authorizetype", authorizetype, "shortmessage", shortmessage,
				"proceeding", proceeding, "downloadurl", downloadurl, "originalfilename", originalfilename,
				"filesize", filesize, "weather", weather, "parentobjectivestype", parentobjectivestype,
				"location", location, "coordinate", coordinate), null));
	}

	// proceeding 为原文, 服务器把 content_new 追加到原文后
	public boolean SetDayNote(String level, String type, String typeid,
			String startdate, String enddate, String starttime, String endtime,
			String remindtype, String weeklyobjectives_id, String ifauthorize,
			String authorizeid, String seestate, String repeattype,
			String authorizetype, String shortmessage, String proceeding,
			String id, String ifachieve, String downloadurl,
			String originalfilename, String filesize, String weather,
			String parentobjectivestype, String content_new, String location,
			String coordinate) {
		// All 26 parameters are sent, each under its own name, so renaming a key here changes what
		// the server receives.
		return ok(post("SetDayNote", form("level", level, "type", type, "typeid", typeid,
				"startdate", startdate, "enddate", enddate, "starttime", starttime, "endtime", endtime,
				"remindtype", remindtype, "weeklyobjectives_id", weeklyobjectives_id,
				"ifauthorize", ifauthorize, "authorizeid", authorizeid, "seestate", seestate,
				"repeattype", repeattype, "authorizetype", authorizetype, "shortmessage", shortmessage,
				"proceeding", proceeding, "id", id, "ifachieve", ifachieve, "downloadurl", downloadurl,
				"originalfilename", originalfilename, "filesize", filesize, "weather", weather,
				"parentobjectivestype", parentobjectivestype, "content_new", content_new,
				"location", location, "coordinate", coordinate), null));
	}

	/**
	 * Starts with Del, so post saves it for a later Submit when the server cannot be reached.
	 */
	public boolean DelDayNote(String id) {
		return ok(post("DelDayNote", form("id", id), null));
	}

	/**
	 * Starts with Set, so like the other setters it is saved on a failed connect.
	 */
	public boolean SetDayNoteachieve(String id) {
		return ok(post("SetDayNoteachieve", form("id", id), null));
	}

	// 自己未完成的行动; 没有时为空表 (null 表示失败), 列表据此清空
	public ArrayList<HashMap<String, String>> GetUnfinish() {
		JSONObject o = post("GetUnfinish", "", null);
		ArrayList<HashMap<String, String>> list = rows(o);
		// Tells the two null cases apart: an ok reply without rows becomes an empty list, while a
		// missing reply or a non-ok result stays null.
		return list == null && ok(o) ? new ArrayList<HashMap<String, String>>() : list;
	}

	// ///////////////////////// 周目标 /////////////////////////

	public ArrayList<HashMap<String, String>> GetWeek(String year, String week, String who) {
		return rows(post("GetWeek", form("year", year, "week", week, "who", who), null));
	}

	public ArrayList<HashMap<String, String>> GetWeekSumup(String year, String week) {
		return rows(post("GetWeekSumup", form("year", year, "week", week), null));
	}

	public boolean AddWeekNote(String type, String subtype, String level,
			String monthlyobjectives_id, String content, String timelimit,
			String downloadurl, String originalfilename, String filesize,
			String parentobjectivestype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String endweek, String ofweek) {
		// ofweek is sent only when adding; SetWeekNote sends id in its place.
		return ok(post("AddWeekNote", form("type", type, "subtype", subtype, "level", level,
				"monthlyobjectives_id", monthlyobjectives_id, "content", content, "timelimit", timelimit,
				"downloadurl", downloadurl, "originalfilename", originalfilename, "filesize", filesize,
				"parentobjectivestype", parentobjectivestype, "ifauthorize", ifauthorize,
				"authorizeid", authorizeid, "seestate", seestate, "authorizetype", authorizetype,
				"endweek", endweek, "ofweek", ofweek), null));
	}

	public boolean SetWeekNote(String id, String subtype, String level,
			String monthlyobjectives_id, String content, String timelimit,
			String downloadurl, String originalfilename, String filesize,
			String parentobjectivestype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String content_new, String endweek) {
		return ok(post("SetWeekNote", form("id", id, "subtype", subtype, "level", level,
				"monthlyobjectives_id", monthlyobjectives_id, "content", content, "timelimit", timelimit,
				"downloadurl", downloadurl, "originalfilename", originalfilename, "filesize", filesize,
				"parentobjectivestype", parentobjectivestype, "ifauthorize", ifauthorize,
				"authorizeid", authorizeid, "seestate", seestate, "authorizetype", authorizetype,
				"content_new", content_new, "endweek", endweek), null));
	}

	public boolean DelWeekNote(String id) {
		return ok(post("DelWeekNote", form("id", id), null));
	}

	// ///////////////////////// 月目标 /////////////////////////

	public ArrayList<HashMap<String, String>> GetMonth(String year, String month, String who) {
		return rows(post("GetMonth", form("year", year, "month", month, "who", who), null));
	}

	public ArrayList<HashMap<String, String>> GetMonthSumup(String year, String month) {
		return rows(post("GetMonthSumup", form("year", year, "month", month), null));
	}

	public boolean AddMonNote(String type, String level, String yearlyobjectives_id,
			String content, String method, String downloadurl,
			String originalfilename, String filesize, String startdate,
			String enddate, String subtype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String endmonth, String ofmonth) {
		return ok(post("AddMonNote", form("type", type, "level", level,
				"yearlyobjectives_id", yearlyobjectives_id, "content", content, "method", method,
				"downloadurl", downloadurl, "originalfilename", originalfilename, "filesize", filesize,
				"startdate", startdate, "enddate", enddate, "subtype", subtype,
				"ifauthorize", ifauthorize, "authorizeid", authorizeid, "seestate", seestate,
				"authorizetype", authorizetype, "endmonth", endmonth, "ofmonth", ofmonth), null));
	}

	public boolean SetMonNote(String id, String level, String yearlyobjectives_id,
			String content, String method, String downloadurl,
			String originalfilename, String filesize, String startdate,
			String enddate, String subtype, String ifauthorize, String authorizeid,
			String seestate, String authorizetype, String content_new,
			String method_new, String endmonth) {
		return ok(post("SetMonNote", form("id", id, "level", level,
				"yearlyobjectives_id", yearlyobjectives_id, "content", content, "method", method,
				"downloadurl", downloadurl, "originalfilename", originalfilename, "filesize", filesize,
				"startdate", startdate, "enddate", enddate, "subtype", subtype,
				"ifauthorize", ifauthorize, "authorizeid", authorizeid, "seestate", seestate,
				"authorizetype", authorizetype, "content_new", content_new, "method_new", method_new,
				"endmonth", endmonth), null));
	}

	public boolean DelMonNote(String id) {
		return ok(post("DelMonNote", form("id", id), null));
	}

	// ///////////////////////// 年目标 /////////////////////////

	public ArrayList<HashMap<String, String>> GetYear(String year, String who) {
		return rows(post("GetYear", form("year", year, "who", who), null));
	}

	public boolean AddYearNote(String type, String subtype, String content,
			String method, String date, String downloadurl,
			String originalfilename, String filesize, String level,
			String ifauthorize, String authorizeid, String seestate,
			String authorizetype) {
		return ok(post("AddYearNote", form("type", type, "subtype", subtype, "content", content,
				"method", method, "date", date, "downloadurl", downloadurl,
				"originalfilename", originalfilename, "filesize", filesize, "level", level,
				"ifauthorize", ifauthorize, "authorizeid", authorizeid, "seestate", seestate,
				"authorizetype", authorizetype), null));
	}

	public boolean SetYearNote(String id, String content, String method,
			String date, String downloadurl, String originalfilename,
			String filesize, String level, String ifauthorize,
			String authorizeid, String seestate, String authorizetype,
			String content_new, String method_new) {
		return ok(post("SetYearNote", form("id", id, "content", content, "method", method,
				"date", date, "downloadurl", downloadurl, "originalfilename", originalfilename,
				"filesize", filesize, "level", level, "ifauthorize", ifauthorize,
				"authorizeid", authorizeid, "seestate", seestate, "authorizetype", authorizetype,
				"content_new", content_new, "method_new", method_new), null));
	}

	public boolean DelYearNote(String id) {
		return ok(post("DelYearNote", form("id", id), null));
	}

	// ///////////////////////// 好友 /////////////////////////

	// 按名字查找其他用户: 行含 id, name
	public ArrayList<HashMap<String, String>> Search(String t, String note) {
		// The note argument is sent under the key name, not note.
		return rows(post("Search", form("t", t, "name", note), null));
	}

	// 行含 friendid, name
	public ArrayList<HashMap<String, String>> GetFriends() {
		return rows(post("GetFriends", "", null));
	}

	// ///////////////////////// 共享资源与文件 /////////////////////////

	public ArrayList<HashMap<String, String>> GetShareresourceList(String classId, String kind) {
		return rows(post("GetShareresourceList", form("classid", classId, "kind", kind), null));
	}

	public Hashtable<String, String> GetShareresource(String id, String kind) {
		return row(post("GetShareresource", form("id", id, "kind", kind), null));
	}

	// 上传文件, 返回相对 DownloadFile.downloadurl 的路径; 失败时抛出异常
	public String UploadFile(String path) throws Exception {
		File file = new File(path);
		// The whole file is read into memory and sent as the body, so name and session travel in
		// the query string instead; a failed connect here is not saved, because data is non-null.
		JSONObject o = post("UploadFile", form("name", file.getName()), read(new FileInputStream(file)));
		// An ok reply without a path also counts as failure, so a caller never gets an empty path
		// back.
		if (!ok(o) || o.optString("path", "").length() == 0)
			throw new IOException("upload failed: " + path);
		return o.getString("path");
	}

	// 补交 submits.xml 中存下的请求: params 已编码, 不含 session
	public boolean Submit(String url, String params) {
		// params arrive already encoded and without a session; post appends this instance's
		// current session, since queue never stores one.
		return ok(post(url, params, null));
	}

	// ///////////////////////// 通讯 /////////////////////////

	/*
	 * POST 到方法 name 并解析 JSON 应答; 无应答时返回 null.
	 * data 为 null 时发送表单 params&session=..; 否则发送文件内容, 参数放在地址中.
	 * 连不上服务器的写操作 (Add/Set/Del) 存入 submits.xml.
	 */
	private JSONObject post(String name, String params, byte[] data) {
		// The base address and the method name are joined with nothing between them.
		String url = DownloadFile.downloadurl + name;
		// Session always comes last, after an '&' only when there are params: form("a", "1") gives
		// a=1&session=..., and no params give just session=....
		String query = (params.length() > 0 ? params + "&" : "") + form("session", session);
		HttpURLConnection conn = null;
		try {
			// For an upload the encoded form goes into the URL, since the body carries the raw
			// file bytes.
			if (data != null)
				url = url + "?" + query;
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Gives up after 10 s without a connection or 30 s without data on a read; either
			// throws into the catch below and yields null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", data != null ? "application/octet-stream"
					: "application/x-www-form-urlencoded; charset=UTF-8");
			try {
				// Connecting on its own lets a connect failure be told apart from later errors,
				// and only that failure saves a write.
				conn.connect();
			} catch (IOException e) {
				// Only form writes are saved, picked by name prefix, and params are stored without
				// the session; the rethrow still makes the call return null, so the caller sees
				// failure although the write was saved.
				if (data == null && (name.startsWith("Add") || name.startsWith("Set") || name.startsWith("Del")))
					queue(name, params);
				throw e;
			}
			OutputStream out = conn.getOutputStream();
			out.write(data != null ? data : query.getBytes("UTF-8"));
			out.close();
			// A non-200 status is logged and returns null like any failure, but is not saved for
			// resending.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(name + ": HTTP " + conn.getResponseCode());
				return null;
			}
			// The body is decoded as UTF-8 and must be a JSON object; anything else throws into
			// the catch and gives null.
			return new JSONObject(new String(read(conn.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			Log.e(name + " failed: " + e);
			return null;
		} finally {
			// Runs on every path, including the early return on a bad status and the rethrown
			// connect failure.
			if (conn != null)
				conn.disconnect();
		}
	}

	// 写操作存入 submits.xml (一个根元素下的 <submit .../>)
	private void queue(String url, String params) {
		// The read, insert and rewrite all happen under the lock, so two writers cannot both read
		// the old file and each drop the other's entry.
		synchronized (submitsLock) {
			try {
				File file = new File(Manager._context.getFilesDir(), SUBMITS);
				// Used when the file is missing or lacks the closing tag, in which case the old
				// content is replaced by this empty root.
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<submits>\n</submits>\n";
				if (file.exists()) {
					String old = new String(read(new FileInputStream(file)), "UTF-8");
					if (old.contains("</submits>"))
						xml = old;
				}
				// Every value goes through attr, so quotes, ampersands and line breaks in params
				// or credentials cannot end the attribute early.
				String item = "<submit userName=\"" + attr(userName) + "\" userPasw=\"" + attr(userPasw)
						+ "\" url=\"" + attr(url) + "\" params=\"" + attr(params) + "\"/>\n";
				// The entry goes just before the last closing tag, so entries stay in the order
				// they were saved.
				int end = xml.lastIndexOf("</submits>");
				xml = xml.substring(0, end) + item + xml.substring(end);
				FileOutputStream out = new FileOutputStream(file);
				out.write(xml.getBytes("UTF-8"));
				out.close();
				Log.v("queued " + url + " in " + SUBMITS);
			} catch (IOException e) {
				// The write is then lost; the caller of post gets null either way.
				Log.e("cannot queue " + url + ": " + e);
			}
		}
	}

	/**
	 * Reads until the stream reports no more bytes and closes it on every path, so each caller
	 * passes a fresh stream.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}

	private static String attr(String s) {
		StringBuilder b = new StringBuilder();
		// Escapes the five XML special characters, and tab, CR and LF as character references so
		// an attribute parse keeps them; a"b becomes a&quot;b.
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			case '\n': b.append("&#10;"); break;
			case '\r': b.append("&#13;"); break;
			case '\t': b.append("&#9;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	// 表单编码: 键, 值, 键, 值 ...; null 作 ""
	private static String form(String... kv) {
		StringBuilder b = new StringBuilder();
		try {
			// Expects an even count; keys are written as given and only values are URL-encoded, so
			// form("t", "a b") gives t=a+b.
			for (int i = 0; i < kv.length; i += 2) {
				if (i > 0)
					b.append('&');
				b.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toString();
	}

	private static boolean ok(JSONObject o) {
		// A missing reply and any result other than ok, such as fail or timeout, count as failure.
		return o != null && "ok".equals(o.optString("result"));
	}

	// 应答中的行; 无行时为 null
	private static ArrayList<HashMap<String, String>> rows(JSONObject o) {
		JSONArray a = ok(o) ? o.optJSONArray("rows") : null;
		// An empty rows array also gives null, so callers cannot tell no data from failure unless
		// they test ok themselves, as GetUnfinish does.
		if (a == null || a.length() == 0)
			return null;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject row = a.optJSONObject(i);
			if (row != null)
				list.add(map(row));
		}
		// If no element was a JSON object, the result is null as well.
		return list.isEmpty() ? null : list;
	}

	// 应答中的一行 (row); 无时为 null
	private static Hashtable<String, String> row(JSONObject o) {
		JSONObject row = ok(o) ? o.optJSONObject("row") : null;
		return row == null ? null : new Hashtable<String, String>(map(row));
	}

	// JSON 对象 -> 字符串表, 值一律为非 null 字符串
	private static HashMap<String, String> map(JSONObject o) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			// JSON null becomes "" and other values become their text, nested objects and arrays
			// included, so a present key never maps to null.
			m.put(k, o.isNull(k) ? "" : o.optString(k, ""));
		}
		return m;
	}
}
