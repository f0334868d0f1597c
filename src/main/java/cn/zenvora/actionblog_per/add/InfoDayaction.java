/*
 * Creates or edits one day action note, whose fields live in the 26-slot array param_add and are
 * sent through Manager.getProtocol() on save. initView fills that array with defaults when the
 * extras carry "sdate", or from the extras of an existing note. onCreate then wires editors: a
 * full set for the note's owner, or a narrower set when the note belongs to another user. Files
 * from the picker, camera and recorder collect in filelist and are uploaded by a worker thread
 * into three parallel arrays, which are merged into param_add on save. New notes can also take a
 * location fix that is refreshed while the screen is resumed.
 */
package cn.zenvora.actionblog_per.add;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.zenvora.actionblog_per.ActionUnfinished;
import cn.zenvora.actionblog_per.AnnualTarget;
import cn.zenvora.actionblog_per.Blueprint;
import cn.zenvora.actionblog_per.DownloadFile;
import cn.zenvora.actionblog_per.FileSelecter;
import cn.zenvora.actionblog_per.Log;
import cn.zenvora.actionblog_per.Manager;
import cn.zenvora.actionblog_per.Material;
import cn.zenvora.actionblog_per.MonthlyTarget;
import cn.zenvora.actionblog_per.MyActivity;
import cn.zenvora.actionblog_per.MyRecorder;
import cn.zenvora.actionblog_per.R;
import cn.zenvora.actionblog_per.Setting;
import cn.zenvora.actionblog_per.WeeklyGoal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener so the location manager can call back into updateStart, and
 * OnTouchListener so touches on the title can be handed to the gesture detector that handles
 * flings.
 */
public class InfoDayaction extends MyActivity implements LocationListener,View.OnTouchListener {
	/**
	 * Positional note fields. In edit mode they are filled from these extras keys: 0 level, 1
	 * type, 2 typeid, 3 startdate, 4 enddate, 5 starttime, 6 endtime, 7 remindtype, 8
	 * weeklyobjectives_id, 9 ifauthorize, 10 authorizeid, 11 seestate, 12 repeattype, 13
	 * authorizetype, 14 shortmessage, 15 proceeding, 16 id, 17 ifachieve, 18 downloadurl, 19
	 * originalfilename, 20 filesize, 21 weather, 22 parentobjectivestype; 23 to 25 start empty. A
	 * null slot 16 marks a note that has not been saved yet.
	 */
	private String[] param_add = new String[26];
    /**
     * Holds "latitude,longitude" from the last fix; it stays empty when no fix was obtained and is
     * passed only when adding a note.
     */
    private String coordinate = "";
	/**
	 * Looked up by the numeric index stored in param_add[12] to build the label, so "2" shows the
	 * weekly entry; the order must match the repeat codes.
	 */
	private String[] str_repeat = { "不重复", "每日", "每周", "每月", "每年" };
	/**
	 * Indexed by param_add[1], the category code, to label the type row in initView.
	 */
	private String[] str_type = { "事业", "财富", "家庭", "学习", "人脉", "健康" };
	/**
	 * Indexed by param_add[7], the reminder code. Index 0 means no reminder and index 9 means one
	 * day before, so codes above 9 would throw.
	 */
	private String[] str_remind = { "不提醒", "准时", "5分钟前", "10分钟前", "15分钟前", "30分钟前", "1小时前", "6小时前", "12小时前", "1天前" };
	
	// menu
    private GridView menuGrid;
    private View menuView;
    private AlertDialog menuDialog;
    private int[] menu_image_array = { R.drawable.week, R.drawable.month, R.drawable.year, R.drawable.life, R.drawable.unfinishedplan,
          			R.drawable.res, R.drawable.setting,R.drawable.exit};
    
	/**
	 * Paired by position with the array below: each row view goes with the string array that lists
	 * its choices.
	 */
	private int[] view = { R.id.daytype, R.id.dayremind, R.id.daylevel, R.id.dayauthorize, R.id.dayrepeat };
	private int[] array = { R.array.subtype, R.array.remindset, R.array.level, R.array.share, R.array.repeat };
    /**
     * Static, so the last coordinates are shared by every instance of this screen; they are
     * written only in updateStart.
     */
    private static double longitude;
    private static double latitude;    
	private String mylocation;
	private String best;//provider名称
	/**
	 * These three arrays run in parallel, one entry per file in filelist. The upload thread fills
	 * them, and they stay null until an upload has finished without an exception.
	 */
	private String[] filesize;
	private String[] originalfilename;
	private String[] downloadurl;
	private Button ok;
	private Button cancel;
	private TextView fujian;
	private LocationManager mgr;
	/**
	 * Read in onCreate from the GPS_SWITCH preference, with true as the default. Together with
	 * isadd it gates every location request.
	 */
	private Boolean gpsswit;
	/**
	 * True when the screen was opened with a start date, which means a new note. Delete, date and
	 * location behaviour all branch on it.
	 */
	private Boolean isadd;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult to tell which source
	 * sent a file back.
	 */
	private static final int SELECT_FILE = 0;
	private static final int PHOTO_FILE = 1;
	private static final int RECORDER_FILE = 2;
	private static final int COLLEAGUE_ID = 3;
	private RelativeLayout ll;
	private ProgressDialog m_pDialog;
	private String[] params;
	private boolean isauthor;
	/**
	 * Set just before a time picker opens, because both pickers share mTimeSetListener and it
	 * needs to know which field to update.
	 */
	private boolean isStime;
    private String[] menu_name_array = { "周目标", "月目标", "年目标","人生蓝图", "未完成","资料共享","设置","退出"};
    public int theme = Manager.theme;
	/**
	 * Every file attached on this page, in the order attached. The upload thread sends the whole
	 * list each time.
	 */
	private List<File> filelist = new ArrayList<File>();
	/**
	 * The latest recording, picked file and photo. onDestroy deletes the photo and the recording,
	 * but leaves the picked file alone.
	 */
	private File rrfile = null;
	private File ssfile = null;
	private File sfile = null;
	private GestureDetector mGestureDetector = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fujian has to be looked up before initView runs, because the edit branch of initView
		// writes the attachment label into it.
		setContentView(R.layout.dayaction);
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		initMenu();
		fujian = (TextView) findViewById(R.id.fujian);
		initView();
		// Editors are wired only for user type "0". For other user types the rows stay inert.
		// isauthor is true when the note's uid differs from the current user.
		if (Manager.getProtocol().getUsertype().equals("0")) {
			if (!isauthor) {
				setOnlistener();
			} else {
				setOnlistener1();
			}
		}
		

		// The location fix is requested only for new notes with the switch on. onResume then keeps
		// it refreshed, because updateStart sets best.
		gpsswit = getSharedPreferences("PREFS_WORLD_WRITABLE", Context.MODE_PRIVATE).getBoolean("GPS_SWITCH", true);
		// 位置的定位
		if (isadd) {
			if(this.gpsswit)
				updateStart();
		}
	}

	/**
	 * Editors for a note that belongs to another user: the content dialog, the attachment list,
	 * and save. No pickers for date, time, type or files are attached.
	 */
	protected void setOnlistener1() {

		findViewById(R.id.edit).setOnClickListener(
        		new View.OnClickListener() {
					public void onClick(View v) {
						View textEntryView = LayoutInflater.from(InfoDayaction.this).inflate(R.layout.edittext, null);
						EditText edt = (EditText) textEntryView.findViewById(R.id.newedittext);
						// The dialog starts with the current text, so the user edits the whole
						// content. Save later requires the saved text to stay as a prefix.
						edt.setText(((TextView) findViewById(R.id.edit)).getText().toString());
						edt.requestFocus();
						Dialog dialog = new AlertDialog.Builder(InfoDayaction.this).setIcon(R.drawable.warning0).setTitle("行动内容").setView(
								textEntryView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EditText edt = (EditText) textEntryView.findViewById(R.id.newedittext);
								String con = edt.getText().toString();
								((TextView) findViewById(R.id.edit)).setText(con);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).create();
						dialog.show();

					}
				});
		findViewById(R.id.dayappendix).setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {				
				// An empty name list returns false, so the long press is not consumed and no
				// dialog opens.
				if (param_add[19].equals("")) {
					return false;
				}
				
				else {
					String[] downloadurl = param_add[18].split(";");
					String[] originalfilename = param_add[19].split(";");
					final String[] originalfilename0 = originalfilename;
					final String[] downloadurl0 = downloadurl;
					String[] filesize0 = param_add[20].split(";");
					// chooseItem is a field, so the selection carries over between dialogs. The
					// name, url and size lists are split from the same semicolon strings and stay
					// aligned by index.
					Dialog dialog = new AlertDialog.Builder(InfoDayaction.this).setTitle("选择文件后，点击按钮").setSingleChoiceItems(originalfilename,
							chooseItem, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									chooseItem = whichButton;
								}
							}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deleting shifts the later entries left by one, blanks the last slot,
							// then joins the first len-1 entries. Example: [a,b,c] with item 1
							// chosen becomes [a,c,""], which joins to "a;c". A single entry clears
							// all three strings.
							if (originalfilename0.length != 1) {
								for (int i = 0; i < originalfilename0.length; i++) {
									if (i == chooseItem) {
										int j = i;
										for (; j < originalfilename0.length - 1; j++) {
											originalfilename0[j] = originalfilename0[j + 1];
											downloadurl0[j] = downloadurl0[j + 1];
											filesize0[j] = filesize0[j + 1];
										}
										originalfilename0[j] = "";
										downloadurl0[j] = "";
										filesize0[j] = "";
										break;
									}
								}
								String Soriginalfilename = "";
								String Sdownloadurl = "";
								String Sfilesize = "";
								int len = originalfilename0.length;
								for (int i = 0; i < len - 2; i++) {
									Soriginalfilename += originalfilename0[i] + ";";
									Sdownloadurl += downloadurl0[i] + ";";
									Sfilesize += filesize0[i] + ";";
								}
								Soriginalfilename += originalfilename0[len - 2];
								Sdownloadurl += downloadurl0[len - 2];
								Sfilesize += filesize0[len - 2];
								param_add[18] = Sdownloadurl;
								param_add[19] = Soriginalfilename;
								param_add[20] = Sfilesize;
							} else {
								param_add[18] = "";
								param_add[19] = "";
								param_add[20] = "";
							}
							fujian.setText(param_add[19].equals("") ? getResources().getString(R.string.txt_default) : param_add[19]);
							// 列表变短了, 选中项回到第一个
							chooseItem = 0;
						}
					}).setNegativeButton("打开", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The stored url is relative and gets DownloadFile's base prefix. The
							// file is written under the sanitized name and opened from the same
							// folder.
							String actionurl = DownloadFile.downloadurl + downloadurl0[chooseItem];
							String filename = downloadName(originalfilename0[chooseItem]);
							DownloadFile.DownLoadFile(actionurl, filename);
							File file = new File("/sdcard/qznote/MyDownload/" + filename);
							openFile(file);

						}
					}).create();
					dialog.show();
					return true;
				}
			}

		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String con = ((TextView) findViewById(R.id.edit)).getText().toString();
				// Makes sure the authorized id list ends with a comma, so ids appended later by
				// the friend picker stay separated.
				if (!param_add[10].equals("")) {
					char a = param_add[10].charAt(param_add[10].length() - 1);
					if (a != ',') {
						param_add[10] += ",";
					}
				}
				if (param_add[16] == null) {
					param_add[15] = ((TextView) findViewById(R.id.edit)).getText().toString();
					param_add[24]=(mylocation==null)?"":mylocation;
					param_add[17] = connectStr(downloadurl);
					param_add[18] = connectStr(originalfilename);
					param_add[19] = connectStr(filesize);
					boolean empty = TextUtils.isEmpty(param_add[15]);
					if (!empty) {
						boolean addresult = Manager.getProtocol().AddDayNote(param_add[0], param_add[1], param_add[2], param_add[3],
								param_add[4], param_add[5], param_add[6], param_add[7], param_add[8], param_add[9], param_add[10], param_add[11],
								param_add[12], param_add[13], param_add[14], param_add[15], param_add[17], param_add[18], param_add[19],
								param_add[20], param_add[21], param_add[22], param_add[23],param_add[24], coordinate);
						if (addresult) {
							Toast.makeText(getApplicationContext(), R.string.save_success_info, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "请输入行动内容！", Toast.LENGTH_SHORT).show();
					}
				} else {

					// The saved content must still be a prefix of the edited text. Only text
					// appended after it is accepted; it is stored in param_add[23] behind the
					// addNews marker. Any other change is refused with a toast.
					boolean r = con.startsWith(param_add[15], 0);

					// Uploaded attachments here replace the saved lists instead of being appended
					// to them.
					if (downloadurl != null) {
						param_add[18] = connectStr(downloadurl);
						param_add[19] = connectStr(originalfilename);
						param_add[20] = connectStr(filesize);
					}
					if (r) {
						if (!con.substring(param_add[15].length()).equals("")) {
							String news = addNews(isauthor);
							String a = con.substring(param_add[15].length());
							param_add[23] = news + a.trim();
						}
						boolean setresult = Manager.getProtocol().SetDayNote(param_add[0], param_add[1], param_add[2], param_add[3],
								param_add[4], param_add[5], param_add[6], param_add[7], param_add[8], param_add[9], param_add[10], param_add[11],
								param_add[12], param_add[13], param_add[14], param_add[15], param_add[16], param_add[17], param_add[18],
								param_add[19], param_add[20], param_add[21], param_add[22], param_add[23],param_add[24], param_add[25]);
						if (setresult) {
							Toast.makeText(getApplicationContext(), R.string.save_success_info, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.info_content, Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
	}

	/**
	 * Shows a search bar over the authorize row. A search runs Search("1", text), and the hits are
	 * offered as a multi-choice list of friends.
	 */
	protected void popupWindow() {
		ViewGroup menuView = (ViewGroup) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.collegetab, null,
				true);

		final EditText ed = (EditText) menuView.findViewById(R.id.txt_name);
		Button quick = (Button) menuView.findViewById(R.id.btn_search);
		// 创建PopupWindow实例
		final PopupWindow popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT, 50, true);
		Drawable bgDraw = this.getResources().getDrawable(R.drawable.background_main);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation((View) findViewById(R.id.dayauthorize), Gravity.CENTER, 0, 0);
		popupWindow.update();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("好友");
		quick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String note = ed.getText().toString();
				ArrayList<HashMap<String, String>> flist = Manager.getProtocol().Search("1", note);
				// A null or empty result only shows a toast and leaves the popup open for another
				// search.
				if (flist == null || flist.size() == 0) {
					Toast.makeText(InfoDayaction.this, R.string.search_result, Toast.LENGTH_SHORT).show();
					return;
				}
				int length = flist.size();
				String[] friend_id = new String[length];
				String[] friend_name = new String[length];	
				final boolean[] checked = new boolean[length];
				for (int i = 0; i < length; i++) {
					String key = flist.get(i).get("id");
					friend_id[i] = key;
					friend_name[i] = flist.get(i).get("name");
					checked[i] = false;
				}
				
				AlertDialog.Builder ab = new AlertDialog.Builder(InfoDayaction.this)
				.setTitle(R.string.friend)
				.setMultiChoiceItems(friend_name, checked, new DialogInterface.OnMultiChoiceClickListener()
					{
						public void onClick(DialogInterface dialog, 
						int which, boolean isChecked) {
							checked[which] = isChecked;
						}
						})
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Checked ids are joined with a trailing comma and names with a trailing
						// semicolon. Example: checking ids 7 and 9 adds "7,9," to param_add[10].
						String friends="";
						String fname = "";
						for(int i=0;i<checked.length;i++) {
							if(checked[i]) {
								friends+=friend_id[i]+",";
								fname += friend_name[i] + ";";
							}
						}
						param_add[10] += friends;
						friendlist += fname;
						// ifauthorize becomes "3" once any id is present, otherwise "0". Repeated
						// searches keep appending, so earlier choices remain.
						if (param_add[10].equals("")) {
							param_add[9] = "0";
						} else {
							param_add[9] = "3";
						}	
						View rv = findViewById(R.id.dayauthorize);
						if(friendlist.equals("")) {
							((TextView) rv.findViewById(R.id.text1)).setText(R.string.txt_default);
						} else {
							TextView tv = (TextView) rv.findViewById(R.id.text1);
							tv.setText(friendlist);
						}
						popupWindow.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ab.create().show();
			}
		});
	}

	private void initView() {


		// Local arrays that shadow the view and array fields. They list the background areas and
		// the images setStyle applies to them.
		int[] view = { R.id.daytitle, R.id.edit, R.id.edit_right, R.id.content, R.id.choose };
		int[] images = { R.drawable.bg_top02, R.drawable.bg_edit02, R.drawable.bg_edit_right02, R.drawable.bg_content02,
				R.drawable.bg_day_choose02 };
		setStyle(view, images);
		ok = (Button) findViewById(R.id.btn_save);
		cancel = (Button) findViewById(R.id.btn_cancel);
			
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			int[] res = { R.id.edit, R.id.daysdate, R.id.daystime, R.id.dayedate, R.id.dayetime, R.id.daytype, R.id.dayremind, R.id.daylevel,
					R.id.dayrepeat, R.id.dayauthorize };
			// The presence of "sdate" decides add versus edit. In add mode both dates come from it
			// and the start time is now.
			if (bundle.getString("sdate") != null) {
				isadd = true;
				isauthor = false;
				Calendar c = Calendar.getInstance();
				param_add[0] = "低";
				param_add[1] = "0";
				param_add[2] = "0";
				param_add[3] = bundle.getString("sdate");
				param_add[4] = bundle.getString("sdate");
				// Times are kept unpadded, like "9:5". formatTime pads them only for display, and
				// the time pickers split on ":" to read them back.
				param_add[5] = String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(c.get(Calendar.MINUTE));
				// 23 点后结束时间取当天 23:59
				param_add[6] = c.get(Calendar.HOUR_OF_DAY) == 23 ? "23:59" : String.valueOf(c.get(Calendar.HOUR_OF_DAY) + 1) + ":" + String.valueOf(c.get(Calendar.MINUTE));
				// The remaining defaults are code strings. The label lookups below parse slots 1,
				// 7 and 12 as indexes into the str_ arrays.
				param_add[7] = "0";
				param_add[8] = "0";
				param_add[9] = "0";
				param_add[10] = "";
				param_add[11] = "";
				param_add[12] = "0";
				param_add[13] = "";
				param_add[14] = "0";
				param_add[15] = "";
				param_add[16] = null;
				param_add[17] = "";
				param_add[18] = "";
				param_add[19] = "";
				param_add[20] = "";
				param_add[21] = "2";
				param_add[22] = "";
				param_add[23] = "";
				param_add[24] = "";
				param_add[25] = "";
				thisuserid = null;

				String[] txt = { param_add[15], "", formatTime(param_add[5]), param_add[4], formatTime(param_add[6]),
						str_type[Integer.valueOf(param_add[1]).intValue()], str_remind[Integer.valueOf(param_add[7]).intValue()],
						param_add[0], str_repeat[Integer.valueOf(param_add[12]).intValue()],
						getResources().getString(R.string.txt_default) };
				updateView(res, txt);
			} else {
				// In edit mode the cancel button becomes delete, and the note id in slot 16
				// switches save to the update path.
				isadd = false;
				((Button) findViewById(R.id.btn_cancel)).setText("删除");

				param_add[0] = bundle.getString("level");
				param_add[1] = bundle.getString("type");
				param_add[2] = bundle.getString("typeid");
				param_add[3] = bundle.getString("startdate");
				param_add[4] = bundle.getString("enddate");
				param_add[5] = bundle.getString("starttime");
				param_add[6] = bundle.getString("endtime");
				param_add[7] = bundle.getString("remindtype");
				param_add[8] = bundle.getString("weeklyobjectives_id");
				param_add[9] = bundle.getString("ifauthorize");
				param_add[10] = bundle.getString("authorizeid");
				param_add[11] = bundle.getString("seestate");
				param_add[12] = bundle.getString("repeattype");
				param_add[13] = bundle.getString("authorizetype");
				param_add[14] = bundle.getString("shortmessage");
				param_add[15] = bundle.getString("proceeding");
				param_add[16] = bundle.getString("id");
				param_add[17] = bundle.getString("ifachieve");
				param_add[18] = bundle.getString("downloadurl");
				param_add[19] = bundle.getString("originalfilename");
				param_add[20] = bundle.getString("filesize");
				param_add[21] = bundle.getString("weather");
				param_add[22] = bundle.getString("parentobjectivestype");
				param_add[23] = "";
				param_add[24] = "";
				param_add[25] = "";
				String location = bundle.getString("location");
				thisuserid = bundle.getString("uid");
				authorname = bundle.getString("authorizename");
				// Ownership is decided by comparing the note's uid with the logged-in user id. A
				// note owned by someone else goes to setOnlistener1.
				if (Manager.getProtocol().getUserId().equals(thisuserid)) {
					isauthor = false;
				} else {
					isauthor = true;
				}
				// Only the first attachment name is shown in edit mode. The full list stays in
				// param_add[19] for the long-press dialog.
				fujian.setText(param_add[19].equals("") ? getResources().getString(R.string.txt_default) : param_add[19].split(";")[0]);
				fujian.setFocusable(true);
				
				String f = initFriend(thisuserid, param_add[10]);
				String[] txt = { param_add[15], location, formatTime(param_add[5]), param_add[4], formatTime(param_add[6]),
						str_type[Integer.valueOf(param_add[1]).intValue()], str_remind[Integer.valueOf(param_add[7]).intValue()],
						param_add[0], str_repeat[Integer.valueOf(param_add[12]).intValue()],f};
				updateView(res, txt);
				TextView dateLabel = (TextView) findViewById(R.id.daytitle);
				// Only the title row in edit mode routes touches to the gesture detector, so
				// flinging between notes works only on existing notes.
				dateLabel.setOnTouchListener(this);
			}
		}
	}
	private void initMenu() {
		menuView = View.inflate(this, R.layout.menu_gridview, null);

		menuDialog = new AlertDialog.Builder(this).create();
		menuDialog.setView(menuView);
		// Returning false lets the key keep propagating after the menu key closes the dialog.
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	          	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	          		if (keyCode == KeyEvent.KEYCODE_MENU) {
	          			dialog.dismiss();
	          		}
	          		return false;
	          	}
        });

		menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(super.getMenuAdapter(menu_name_array, menu_image_array));

		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow menu_name_array. Each entry opens its screen and finishes this
				// one; unsaved edits are dropped.
				switch (position) {
				case 0: {
					Intent intent = new Intent(InfoDayaction.this, WeeklyGoal.class);
					startActivity(intent);
					finish();
					break;
				}
				case 1: {
					Intent i1 = new Intent(InfoDayaction.this, MonthlyTarget.class);
					startActivity(i1);
					finish();
					break;
				}
				case 2: {
					Intent i2 = new Intent(InfoDayaction.this, AnnualTarget.class);
					startActivity(i2);
					finish();
					break;
				}
				
				case 3: {
					Intent i4 = new Intent(InfoDayaction.this, Blueprint.class);
					startActivity(i4);
					finish();
					break;
				}
				case 4: {
					Intent i5 = new Intent(InfoDayaction.this, ActionUnfinished.class);
					startActivity(i5);
					finish();
					break;
				}
				case 5: {
					Intent i6 = new Intent(InfoDayaction.this, Material.class);
					startActivity(i6);
					finish();
					break;
				}
				case 6: {
					Intent i7 = new Intent(InfoDayaction.this, Setting.class);
					startActivity(i7);
					finish();
					break;
				}
				
				
				case 7:
					new AlertDialog.Builder(InfoDayaction.this).setTitle(R.string.exit_cer).setIcon(R.drawable.tip_sign2).setMessage(
							R.string.mes).setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							ActivityManager am = (ActivityManager) InfoDayaction.this.getSystemService(Context.ACTIVITY_SERVICE);
							// Asks the activity manager to restart this package before finishing,
							// once the user confirms exit.
							am.restartPackage(getPackageName());
							finish();
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
						}
					}).create().show();
					break;
				default:
					break;
				}
			}
		});
	}		
	/**
	 * Full editor set for the note owner: attachments, recorder, camera, choice rows, friend
	 * picker, dates and times, save and delete.
	 */
	public void setOnlistener() {
		ab = new AlertDialog.Builder(this);
		findViewById(R.id.dayappendix).setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {

				if (param_add[19].equals("")) {
					return false;
				}
				
				else {
					String[] downloadurl = param_add[18].split(";");
					String[] originalfilename = param_add[19].split(";");
					final String[] originalfilename0 = originalfilename;
					final String[] downloadurl0 = downloadurl;
					String[] filesize0 = param_add[20].split(";");
					Dialog dialog = new AlertDialog.Builder(InfoDayaction.this).setTitle("选择文件后，点击按钮").setSingleChoiceItems(originalfilename,
							chooseItem, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									chooseItem = whichButton;
								}
							}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (originalfilename0.length != 1) {
								for (int i = 0; i < originalfilename0.length; i++) {
									if (i == chooseItem) {
										int j = i;
										for (; j < originalfilename0.length - 1; j++) {
											originalfilename0[j] = originalfilename0[j + 1];
											downloadurl0[j] = downloadurl0[j + 1];
											filesize0[j] = filesize0[j + 1];
										}
										originalfilename0[j] = "";
										downloadurl0[j] = "";
										filesize0[j] = "";
										break;
									}
								}
								String Soriginalfilename = "";
								String Sdownloadurl = "";
								String Sfilesize = "";
								int len = originalfilename0.length;
								for (int i = 0; i < len - 2; i++) {
									Soriginalfilename += originalfilename0[i] + ";";
									Sdownloadurl += downloadurl0[i] + ";";
									Sfilesize += filesize0[i] + ";";
								}
								Soriginalfilename += originalfilename0[len - 2];
								Sdownloadurl += downloadurl0[len - 2];
								Sfilesize += filesize0[len - 2];
								param_add[18] = Sdownloadurl;
								param_add[19] = Soriginalfilename;
								param_add[20] = Sfilesize;
							} else {
								param_add[18] = "";
								param_add[19] = "";
								param_add[20] = "";
							}
							fujian.setText(param_add[19].equals("") ? getResources().getString(R.string.txt_default) : param_add[19]);
							// 列表变短了, 选中项回到第一个
							chooseItem = 0;
						}
					}).setNegativeButton("打开", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String actionurl = DownloadFile.downloadurl + downloadurl0[chooseItem];
							String filename = downloadName(originalfilename0[chooseItem]);
							DownloadFile.DownLoadFile(actionurl, filename);

							File file = new File("/sdcard/qznote/MyDownload/" + filename);
							openFile(file);

						}
					}).create();
					dialog.show();
					return true;

				}
			}

		});
		findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InfoDayaction.this, MyRecorder.class);
				startActivityForResult(intent, RECORDER_FILE);
			}
		});
		findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, PHOTO_FILE);

			}
		});
		findViewById(R.id.daytype).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each choice row writes the picked index as a string into its param_add slot;
				// level stores str_level's entry instead of the index.
				ab.setItems(R.array.subtype, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TextView tv = (TextView) v.findViewById(R.id.text1);
						String[] txt = getResources().getStringArray(R.array.subtype);
						tv.setText(txt[whichButton]);
						param_add[1] = String.valueOf(whichButton);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
			}
		});
		findViewById(R.id.dayremind).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ab.setItems(R.array.remindset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TextView tv = (TextView) v.findViewById(R.id.text1);
						String[] txt = getResources().getStringArray(R.array.remindset);
						tv.setText(txt[whichButton]);
						param_add[7] = String.valueOf(whichButton);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
			}
		});
		findViewById(R.id.daylevel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ab.setItems(R.array.level, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TextView tv = (TextView) v.findViewById(R.id.text1);
						String[] txt = getResources().getStringArray(R.array.level);
						tv.setText(txt[whichButton]);
						param_add[0] = str_level[whichButton];
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
			}
		});
		findViewById(R.id.dayauthorize).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				popupWindow();
			}
		});
		findViewById(R.id.dayrepeat).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ab.setItems(R.array.repeat, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TextView tv = (TextView) v.findViewById(R.id.text1);
						String[] txt = getResources().getStringArray(R.array.repeat);
						tv.setText(txt[whichButton]);
						param_add[12] = String.valueOf(whichButton);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
			}
		});
		// The start-date row triggers a location refresh instead of a date picker, and only for
		// new notes; the location text is shown in that row.
		if (isadd) {
			findViewById(R.id.daysdate).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateStart();
				}
			});
		}
		findViewById(R.id.daystime).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isStime = true;
				new TimePickerDialog(InfoDayaction.this, mTimeSetListener, Integer.parseInt(param_add[5].split(":")[0]), Integer
						.parseInt(param_add[5].split(":")[1]), true).show();
			}
		});
		findViewById(R.id.dayetime).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isStime = false;
				new TimePickerDialog(InfoDayaction.this, mTimeSetListener, Integer.parseInt(param_add[6].split(":")[0]), Integer
						.parseInt(param_add[6].split(":")[1]), true).show();
			}
		});
		findViewById(R.id.dayedate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Parses "yyyy-MM-dd" and subtracts one from the month, because DatePickerDialog
				// counts months from zero.
				new DatePickerDialog(InfoDayaction.this, mDateSetListener, Integer.parseInt(param_add[4].split("-")[0]), Integer
						.parseInt(param_add[4].split("-")[1]) - 1, Integer.parseInt(param_add[4].split("-")[2])).show();
			}
		});

		findViewById(R.id.dayappendix).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InfoDayaction.this, FileSelecter.class);
				startActivityForResult(intent, SELECT_FILE);
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String con = ((TextView) findViewById(R.id.edit)).getText().toString();				
				// Normalizes the id list to start with a comma, then pads seestate with "0,"
				// entries. Example: ids "12,34," become ",12,34,"; split gives 3 parts, so an
				// empty seestate becomes ",1,0,0,".
				if (!param_add[10].equals("")) {
					char a = param_add[10].charAt(0);
					if (a != ',') {
						param_add[10] = "," + param_add[10];
					}
					String[] state = param_add[10].split(",");
					String flag = param_add[11];

					if (flag.equals("")) {
						for (int i = 0; i < state.length - 1; i++) {
							param_add[11] += "0,";
						}
						param_add[11] = "," + "1" + "," + param_add[11];
					} else {
						for (int i = 0; i < state.length - (flag.split(",").length - 1); i++) {
							param_add[11] += "0,";
						}
					}
				}
				// New note path: content is required, and the location text and coordinate from
				// updateStart are passed along. On failure the screen stays open for a retry.
				if (param_add[16] == null) {
					param_add[15] = ((TextView) findViewById(R.id.edit)).getText().toString();
					param_add[24]=(mylocation==null)?"":mylocation;
					param_add[17] = connectStr(downloadurl);
					param_add[18] = connectStr(originalfilename);
					param_add[19] = connectStr(filesize);
					boolean empty = TextUtils.isEmpty(param_add[15]);
					if (!empty) {
						boolean addresult = Manager.getProtocol().AddDayNote(param_add[0], param_add[1], param_add[2], param_add[3],
								param_add[4], param_add[5], param_add[6], param_add[7], param_add[8], param_add[9], param_add[10], param_add[11],
								param_add[12], param_add[13], param_add[14], param_add[15], param_add[17], param_add[18], param_add[19],
								param_add[20], param_add[21], param_add[22], param_add[23],param_add[24], coordinate);
						if (addresult) {
							Toast.makeText(getApplicationContext(), R.string.save_success_info, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "请输入行动内容！", Toast.LENGTH_SHORT).show();
					}
				} else {
					boolean r = con.startsWith(param_add[15], 0);
					// 本页上传的附件接在已存的附件 (减去本页删掉的) 之后, 此后算作已存的
					if (downloadurl != null) {
						// The separator is added only when saved names already exist. Example:
						// saved "a.jpg" plus uploaded "b.amr" gives "a.jpg;b.amr".
						String sep = param_add[19].equals("") ? "" : ";";
						param_add[18] += sep + connectStr(downloadurl);
						param_add[19] += sep + connectStr(originalfilename);
						param_add[20] += sep + connectStr(filesize);
						downloadurl = null;
						filelist.clear();
					}
					if (r) {
						if (!con.substring(param_add[15].length()).equals("")) {
							String news = addNews(isauthor);
							String a = con.substring(param_add[15].length());
							param_add[23] = news + a.trim();
						}
						boolean setresult = Manager.getProtocol().SetDayNote(param_add[0], param_add[1], param_add[2], param_add[3],
								param_add[4], param_add[5], param_add[6], param_add[7], param_add[8], param_add[9], param_add[10], param_add[11],
								param_add[12], param_add[13], param_add[14], param_add[15], param_add[16], param_add[17], param_add[18],
								param_add[19], param_add[20], param_add[21], param_add[22], param_add[23],param_add[24], param_add[25]);
						if (setresult) {
							Toast.makeText(getApplicationContext(), R.string.save_success_info, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.info_content, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// New notes simply close. Existing notes ask for confirmation, then call
				// DelDayNote with the id, and close even when the delete fails.
				if (isadd) {
					finish();
				} else {
					new AlertDialog.Builder(InfoDayaction.this).setMessage(R.string.del_cer).setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
									boolean result = Manager.getProtocol().DelDayNote(param_add[16]);
									if (!result) {
										Toast.makeText(getApplicationContext(), R.string.del_failed_info, Toast.LENGTH_SHORT).show();
									}
									finish();
								}
							}).setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
						}
					}).show();
				}
			}
		});
	}

	/**
	 * Generic picker that only changes the row's label; it stores nothing in param_add and always
	 * returns null.
	 */
	protected String setOnlistener(final int view_id, final int array) {
		ab = new AlertDialog.Builder(this);
		findViewById(view_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ab.setItems(array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TextView tv = (TextView) v.findViewById(R.id.text1);
						String[] txt = getResources().getStringArray(array);
						tv.setText(txt[whichButton]);

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
			}
		});
		return null;
	}

	/**
	 * Zero-pads hour and minute to two digits. Example: "9:5" gives "09:05", and "12:30" is
	 * unchanged.
	 */
	private String formatTime(String time) {
		return (Integer.parseInt(time.split(":")[0]) > 9 ? time.split(":")[0] : "0" + time.split(":")[0]) + ":"
				+ (Integer.parseInt(time.split(":")[1]) > 9 ? time.split(":")[1] : "0" + time.split(":")[1]);
	}
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hour, int minute) {
			String timeSet = String.valueOf(hour) + ":" + String.valueOf(minute);
			// The default end is one hour after the start, except at hour 23, which clamps to
			// "23:59" so the end stays on the same day.
			String endtime = hour == 23 ? "23:59" : String.valueOf(hour + 1) + ":" + String.valueOf(minute);
			if (isStime) {
				param_add[5] = timeSet;
				param_add[6] = endtime;				
				int[] v = { R.id.daystime, R.id.dayetime };												
				String[] tx = { param_add[5], param_add[6] };
				updateView(v, tx);		
			} else {
				Calendar time = Calendar.getInstance();
				Calendar stime = Calendar.getInstance();
				// Both times are set on the same fixed date, so the comparison depends only on
				// time of day. The end must be strictly later: with a start of 14:30, picking
				// 14:30 is rejected and 15:00 is accepted.
				time.set(2010, 8, 18, hour, minute);
				stime.set(2010, 8, 18, Integer.valueOf(param_add[5].split(":")[0]), Integer.valueOf(param_add[5].split(":")[1]));
				int result = time.compareTo(stime);
				time.getTime().getTime();
				if (result == 0) {
					Log.v("time相等stime");
	    			Toast.makeText(getApplicationContext(), "请设置正确的时间！！", Toast.LENGTH_SHORT).show();
				} else if (result < 0) {
	    			Log.v("time小于stime");
	    			Toast.makeText(getApplicationContext(), "请设置正确的时间！！", Toast.LENGTH_SHORT).show();
				} else {
					Log.v("time大于stime");
					param_add[6] = timeSet;
				}
				int[] v = { R.id.dayetime };
				String[] t = { param_add[6] };
				updateView(v, t);
			}		
		}
	};

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			c.set(year, month, day);
			Date mDate = c.getTime();
			String edateSet = new SimpleDateFormat("yyyy-MM-dd").format(mDate);
			// The dates are fixed-width, zero-padded strings, so comparing them as text orders
			// them like dates. An end before the start is refused.
			if (edateSet.compareTo(param_add[3]) < 0) {
				Toast.makeText(getApplicationContext(), "请设置正确的时间！", Toast.LENGTH_SHORT).show();
			} else {
				param_add[4] = edateSet;
				int[] v = { R.id.dayedate };
				String[] t = { param_add[4] };
				updateView(v, t);
			}
		}
	};
	//-------------手势------------------------------------------------------
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent ev) {

		}

		@Override
		public void onLongPress(MotionEvent ev) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onDown(MotionEvent ev) {
			
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Finds the index of the current note's id in today's id list. A rightward fling
			// (positive velocity) opens the previous id and a leftward fling the next. GetDay is
			// called with today's date, its result is copied into the extras of a new instance,
			// and this instance finishes.
			if (Manager.getProtocol().getDayid() != null) {
				Date cDate = new Date();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = df.format(cDate);
				int length = Manager.getProtocol().getDayid().length;
				String[] a = Manager.getProtocol().getDayid();
				int i = 0;
				for(; i < length && !a[i].equals(param_add[16]); i++);
				if(velocityX > 0 && i > 0) {
					Hashtable<String, String> list = Manager.getProtocol().GetDay(dateStr, a[i-1]);
					if (list == null)
						return true;
				    Intent intent = new Intent(InfoDayaction.this, InfoDayaction.class);
			        Bundle bundle = new Bundle();	                        
	                Iterator<String> itr = list.keySet().iterator();	                    		                
	                while (itr.hasNext()) {
	                    String key = itr.next();
	                    bundle.putString(key, list.get(key));
	                }
	                intent.putExtras(bundle);
	                startActivity(intent);
	                InfoDayaction.this.finish();	
				}
				if(velocityX < 0 && i < length-1) {
					Hashtable<String, String> list = Manager.getProtocol().GetDay(dateStr, a[i+1]);
					if (list == null)
						return true;
				    Intent intent = new Intent(InfoDayaction.this, InfoDayaction.class);
			        Bundle bundle = new Bundle();	                        
	                Iterator<String> itr = list.keySet().iterator();	                    		                
	                while (itr.hasNext()) {
	                    String key = itr.next();
	                    bundle.putString(key, list.get(key));
	                }
	                intent.putExtras(bundle);
	                startActivity(intent);
	                InfoDayaction.this.finish();	
					return true;
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return true;
		}

	}
	
	//-----------菜单-------------------------------------------
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	// Shows the custom grid dialog docked at the bottom, with keep-screen-on set. Returning
    	// false stops the standard options menu from appearing.
    	if (menuDialog == null) {
        	menuDialog = new AlertDialog.Builder(this).setView(menuView).show();
        } else {
        	menuDialog.show();
        	Window w = menuDialog.getWindow(); 
        	w.setGravity(Gravity.BOTTOM);//此处可以设置dialog显示的位置 
        	WindowManager.LayoutParams wl = w.getAttributes();
        	wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        	w.setAttributes(wl);
        }
    	return false;
    }
    //--------------------从Activity返回--------------------------------------------------------------
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// A cancelled result with no data is ignored. Every accepted file is added to filelist and
		// triggers the network check and upload.
		if (data != null) {
			switch (requestCode) {
			case PHOTO_FILE:
				Bundle mBundle = data.getExtras();
				if (mBundle != null) {
					// The camera extra named "data" is saved as a JPEG at quality 100 into a new
					// temp file. Any exception leaves the loop early, so nothing is added.
					Object result = mBundle.get("data");
					if (result != null) {
						Bitmap cameraBitmap = (Bitmap) result;
						try {
							File directory = new File("/sdcard/qznote/MyPhoto");
							if (!directory.exists()) {
								directory.mkdirs();
							}
							sfile = File.createTempFile("photo", ".jpg", directory);
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sfile));
							cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							bos.flush();
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
						filelist.add(sfile);

						fujian.setText(sfile.getName());
						testNetWork();
					}
				}
				break;

			case SELECT_FILE:
				String file = data.getStringExtra("FILE");
				if (file != null) {
					ssfile = new File(file);
					filelist.add(ssfile);

					fujian.setText(ssfile.getName());

					testNetWork();
				}
				break;
			case RECORDER_FILE:
				String rfile = data.getStringExtra("RECORDFILE");

				if (rfile != null) {
					rrfile = new File(rfile);
					filelist.add(rrfile);

					fujian.setText(rrfile.getName());

					testNetWork();
				}
				break;
			}
		}
	}

	/**
	 * Uses an enabled provider chosen for fine accuracy and low power, but reads only the last
	 * known fix. Any fix sets coordinate, and the geocoded text goes to mylocation and the
	 * start-date row.
	 */
	private void updateStart() {
		mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setSpeedRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		best = mgr.getBestProvider(criteria, true);
		if (best != null) {
			Location location = mgr.getLastKnownLocation(best);
					if(location != null) {
						StringBuffer sb1=new StringBuffer();
						sb1.append(Double.toString(location.getLatitude())).append(",");
						sb1.append(Double.toString(location.getLongitude()));
						coordinate = sb1.toString();
						longitude = location.getLongitude();//经度
						latitude = location.getLatitude();//纬度
						Geocoder gc = new Geocoder(this, Locale.getDefault());//地址解析
						List<Address> addresses;
						try {
							addresses = gc.getFromLocation(latitude,longitude, 1);
							StringBuilder sb2 = new StringBuilder();
							if (addresses.size() > 0) {
								Address address = addresses.get(0);
								for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
									sb2.append(address.getAddressLine(i));
								// The GPS_ACCURACY preference sets the detail level: the street
								// setting appends the thoroughfare, the house-number setting also
								// appends the feature name, and the default city setting appends
								// nothing.
								String str = getSharedPreferences("PREFS_WORLD_WRITABLE",Context.MODE_PRIVATE).getString("GPS_ACCURACY","市区级");
								if (str.equals("街道级"))
									sb2.append(","+ address.getThoroughfare());
								else if (str.equals("门牌号级")) {
									sb2.append(","+ address.getThoroughfare());
									sb2.append(address.getFeatureName());
								} else 
									sb2.append("");
								mylocation=sb2.toString();
							}						
						} catch (IOException e) {
							e.printStackTrace();
						}
		    			Toast.makeText(this, "GPS刷新成功！", Toast.LENGTH_SHORT).show();
                        updateView(R.id.daysdate, mylocation);
					}
					else{
						if (!this.gpsswit)
							Toast.makeText(this, "无法确定您当前的位置!请先打开定位开关", Toast.LENGTH_SHORT).show();
						else	
							Toast.makeText(this, "无法确定您当前的位置!", Toast.LENGTH_SHORT).show();
					}
		} else 
			Toast.makeText(this, "请在系统设置中启用 我的位置 源！", Toast.LENGTH_SHORT).show();
	}

    /**
     * Each update only re-runs updateStart, which reads the last known fix again instead of using
     * the location passed in.
     */
    public void onLocationChanged(Location location) {
		updateStart();
	}
    public void onProviderDisabled(String provider) {
	}
    public void onProviderEnabled(String provider) {
	}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
	}
    @Override
	protected void onResume() {
		super.onResume();
		// 若为添加页面并开关不 为 false 则开启动gps定位
		if (isadd && gpsswit&& best != null) {
			// The GPS_FREQUENCY preference sets the interval: one minute is 60000 ms, ten minutes
			// 600000 and thirty minutes 1800000; anything else uses one hour. The minimum distance
			// is one metre.
			String str = getSharedPreferences("PREFS_WORLD_WRITABLE", Context.MODE_PRIVATE).getString("GPS_FREQUENCY","1分钟/次");
			if (str.equals("1分钟/次"))
				mgr.requestLocationUpdates(best, 60000, 1, this);
			else if (str.equals("10分钟/次"))
				mgr.requestLocationUpdates(best, 600000, 1, this);
			else if (str.equals("30分钟/次"))
				mgr.requestLocationUpdates(best, 1800000, 1, this);
			else
				mgr.requestLocationUpdates(best, 3600000, 1, this);
		}
	}
    @Override
	protected void onPause() {
		super.onPause();

		// 若为添加页面时则关闭动gps定位
		if (isadd && gpsswit && best != null)
			mgr.removeUpdates(this);
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// 照片和录音是本页面的临时文件, 每次上传都要全部重传, 离开页面时才删除
		if (sfile != null)
			sfile.delete();
		if (rrfile != null)
			rrfile.delete();
	}
	  /**
     * 网络连接
     */
    private void testNetWork() {
    ConnectivityManager ConnMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Connected wifi uploads at once. Otherwise the user confirms first, and declining removes the
    // newest file, which is the one just added.
    boolean wifi = ConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() ==
    NetworkInfo.State.CONNECTED;
    if (wifi) {
    	progressDialog();
    } else {
     new AlertDialog.Builder(this).setMessage("GPRS方式连接,是否上传？")
     						.setPositiveButton("是", 
     								new DialogInterface.OnClickListener() {                  
     									public void onClick(DialogInterface dialoginterface, int i) {            	 
     										progressDialog(); 	 
     									}
     				}).setNegativeButton("否", 
     								new DialogInterface.OnClickListener() {                  
     									public void onClick(DialogInterface dialoginterface, int i) {                	  
     										filelist.remove(filelist.size() - 1);
     										fujian.setText(R.string.txt_default); 	 
     									}

     				}).show();
    }
    	
    }
    private void progressDialog() {
	m_pDialog = new ProgressDialog(this);
	m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	//设定对话框消息
	m_pDialog.setMessage("文件上传中，请稍候...");
	m_pDialog.setProgress(100);
	m_pDialog.setIndeterminate(false);
	//上传结束前不能取消, 以免保存时读到未填完的数组
	m_pDialog.setCancelable(false);
	//显示此对话框
	m_pDialog.show();

	//开一个工作线程，对文件进行上传
	new Thread(){
		public void run(){	
			try{
    			// 全部上传成功后才替换三个数组
    			String[] size = new String[filelist.size()];
    			String[] name = new String[filelist.size()];
    			String[] url = new String[filelist.size()];
    			for (int i = 0; i < filelist.size(); i++) {
    				String path = filelist.get(i).getPath();
    				name[i] = filelist.get(i).getName();
    				size[i] = String.valueOf(filelist.get(i).length());
    				url[i] = Manager.getProtocol().UploadFile(path);
    			}
    			filesize = size;
    			originalfilename = name;
    			downloadurl = url;
			}catch (Exception e){
				e.printStackTrace();
				m_pDialog.cancel();
				// Toast 只能在主线程显示
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(InfoDayaction.this, "上传失败!",Toast.LENGTH_SHORT).show();
					}
				});
			}finally{
				// Runs whether or not an exception occurred, so the non-cancelable dialog always
				// goes away.
				m_pDialog.dismiss();
			}
		}
	}.start();
  }
    private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		/* 调用getMIMEType()来取得MimeType */
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEtype(f);
		/* 设置intent的file与MimeType */
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	private String downloadName(String name) {
		// Keeps only the last path part, with backslashes treated as slashes, so the name cannot
		// leave the download folder. Example: "x\\..\\y.txt" gives "y.txt", and ".." becomes "__".
		String base = new File(name.replace('\\', '/')).getName();
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	private String getMIMEtype(File file) {
		String type = "";
		String fname = file.getName();
		/* 取得扩展名 */
		String end = fname.substring(fname.lastIndexOf(".") + 1, fname.length()).toLowerCase();
		/* 依扩展名的类型决定MimeType */
		if (end.equals("mp3") || end.equals("wav") || end.equals("amr")) {
			type = "audio";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("bmp")) {
			type = "image";
		} else {
			type = "*";
		}
		type += "/*";
		return type;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Hands every touch on the title to the detector. Its onDown returns true, so the gesture
		// continues until the fling arrives.
		return mGestureDetector.onTouchEvent(event);
	}
}
