/*
 * Drives the app's home screen: it loads today's actions, unfinished actions, the goal lines for a
 * rolling text view and any notice of new shared tasks from Manager.getProtocol(), and shows them
 * in a ViewFlipper. Network reads run on Mythread and Unfinishthread. These fill adapter and list
 * fields, then post a message whose state (TODAY or UNFINISH) tells myHandler on the UI thread
 * which list to bind and which progress dialog to close. The sorted row lists list_today and
 * list_unfinish stay index-aligned with the displayed rows, so the click, delete and finish
 * handlers look items up by position. Bar buttons swap flipper pages and icons, menu buttons open
 * other activities, and exit or suspend write the UP preference before finishing.
 */
package cn.zenvora.actionblog_per;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.zenvora.actionblog_per.add.InfoDayaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class Main extends MyActivity {
	/**
	 * Moment the activity set up its variables; dateStr is formatted from it and names the day
	 * that GetDay queries.
	 */
	private Date curDate;
	private ListView lv_unfinished;
	private ListView lv_day;
	private Handler myHandler;
	private ImageView iv_main;
	private ImageView iv_unfinished;
	private ImageView iv_new;
	private ImageView iv_left;
	private ImageView iv_mid;
	private ImageView iv_right;
	/**
	 * Adapter for the unfinished list, built on a background thread and bound in myHandler, or
	 * null when the fetch returned nothing.
	 */
	SimpleAdapter listItemAdapterUn;
	SimpleAdapter listItemAdapter;
	/**
	 * Sorted unfinished rows; index i matches row i of listItemUnfi and of the list view, which
	 * the long-press actions rely on.
	 */
	private ArrayList<HashMap<String, String>> list_unfinish = null;
	Notification m_notification;
	// NotificationManager是状态栏通知的管理类，负责发通知、清楚通知等。　　
	NotificationManager m_notiManager;
	// PendingIntent描述了intent和相应的动作。
	PendingIntent m_pend;
	// Intent对象，用来封装来自不同的组件请求。
	Intent intent;
	/**
	 * Backing rows of listItemAdapterUn; removals happen here and in list_unfinish together so
	 * both keep the same length.
	 */
	private ArrayList<HashMap<String, Object>> listItemUnfi;
	/**
	 * Stays true until either bottom tab is tapped; while true the top-right button does nothing.
	 */
	boolean isFirst = true;
	/**
	 * Field copy of the editor, assigned only by the suspend choice in onKeyDown.
	 */
	private SharedPreferences.Editor prefsRemindEditor;
	/**
	 * Sorted rows for today's list; the item click handler indexes into it by row position.
	 */
	private ArrayList<Hashtable<String, String>> list_today;// 今日行动
	/**
	 * Today as yyyy-MM-dd, sent to GetDay and passed as sdate when a new action is opened.
	 */
	private String dateStr;
	/**
	 * Cleared on the first tap of the unfinished tab, so the unfinished list is fetched at most
	 * once per activity instance.
	 */
	boolean isload = true;
	private ViewFlipper mViewFlipper;
	/**
	 * Ids of new shared tasks from the last NewMsg call; read only when len is not 0.
	 */
	private String[] newmsg;
	private int len = 0;
	/**
	 * Goal horizon read from TARGETTYPE: 0, 1, 2 and 3 select shortterm, middleterm, longterm and
	 * goal in setTitle.
	 */
	private int type = 0;
	/**
	 * UNFINISH and TODAY act both as managed dialog ids and as the state value carried in handler
	 * messages.
	 */
	private static final int UNFINISH = 0;
	private static final int TODAY = 1;
	/**
	 * Captured when the activity is constructed; onRestart compares it with Manager.theme to
	 * notice a theme change.
	 */
	public int theme = Manager.theme;
	private ArrayList<HashMap<String, String>> list_newmsg;

	@Override
	public void setTheme(int resid) {
		// 判断是否要全屏, 如果是全屏, 背景透过状态栏.否则, 背景不能透过状态栏
		boolean isFullScreen = false;
		// isFullScreen is fixed to false, so the requested resid is always the one applied.
		super.setTheme(isFullScreen ? android.R.style.Theme
				: resid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main2);
		// Only TARGETTYPE is read here; the exit and suspend paths write UP to the same
		// preferences file.
		SharedPreferences prefsPri = getSharedPreferences("PREFS_WORLD_WRITABLE",
				Context.MODE_PRIVATE);
		type = prefsPri.getInt("TARGETTYPE", 0);
		// initVar must run first: it finds lv_day and lv_unfinished, which setOnlistener attaches
		// handlers to, and it creates the notification objects that NewMsg fills.
		initVar();
		initView();
		setOnlistener();// 监听
		// Online, the handler must exist before Mythread starts because run() posts through it.
		// NewMsg runs on the UI thread before the thread starts, so len and newmsg are set before
		// updateListToday reads them.
		if (Manager.isConnected(this)) {
			myHandler();
			showDialog(TODAY);
			NewMsg();
			new Thread(new Mythread()).start();
		} else {
			// Offline, the rolling view gets the six goal labels with no values, and no background
			// load is started.
			strs.add("事业目标: ");
			strs.add("财富目标: ");
			strs.add("家庭目标: ");
			strs.add("人脉目标: ");
			strs.add("健康目标: ");
			strs.add("学习目标: ");
			Manager.dialog(this, "检查不到可用的网络连接！");
		}

		// When online, strs is still empty at this point; the TODAY message hands the filled list
		// to the view again and restarts the animation.
		IAnimText mAnimText = (IAnimText) findViewById(R.id.flipper);
		mAnimText.setStrs(strs);
		mAnimText.startAnim();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case UNFINISH:
			dialog = dialogshow();
			break;
		case TODAY:
			dialog = dialogshow();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private Dialog dialogshow() {
		ProgressDialog loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("数据加载中. 请稍等...");
		return loadingDialog;
	}

	private void initView() {
		iv_main = (ImageView) findViewById(R.id.bottombar_main);
		iv_unfinished = (ImageView) findViewById(R.id.bottombar_unfinished);
		iv_new = (ImageView) findViewById(R.id.bottombar_new);
		iv_left = (ImageView) findViewById(R.id.topbar_left);
		iv_mid = (ImageView) findViewById(R.id.topbar_mid);
		iv_right = (ImageView) findViewById(R.id.topbar_right);
		if (theme==1) {
			iv_unfinished.setImageResource(R.drawable.bottombar_unfinished_normal02);
			iv_main.setImageResource(R.drawable.bottombar_main_normal02);
			iv_new.setImageResource(R.drawable.bottombar_new_normal02);
		}
	}

	private void NewMsg() {
		// The first map's havenew decides whether a notice is shown; "0" means none. An empty
		// returned list would fail at get(0).
		list_newmsg = Manager.getProtocol().GetNewmsg();
		if (list_newmsg != null) {
			HashMap<String, String> keys=list_newmsg.get(0);
			if (!keys.get("havenew").equals("0")) {
				// The count is one less than the number of comma-separated parts: "5,8,13" gives 3
				// parts and len 2. newmsg holds the full split, that is len + 1
				// entries.
				len = keys.get("dailyobjectiesid").split(",").length - 1;
				newmsg = keys.get("dailyobjectiesid").split(",");
				Log.v("new msg count is " + len);
				// The notice reuses m_notification and notification id 0, so it replaces any
				// earlier notification posted under that id. m_pend reopens Main when tapped.
				m_notification.icon = R.drawable.new_remind;
				m_notification.tickerText = "您有" + len + "条新的共享任务！";
				m_notification.defaults = Notification.DEFAULT_SOUND;
				m_notification.setLatestEventInfo(Main.this, "旗帜行动力",
						"您有" + len + "条新的共享任务！", m_pend);
				m_notiManager.notify(0, m_notification);
			}
		}
	}

	private void initVar() {
		// Builds the shared notification state that NewMsg and the suspend choice in onKeyDown
		// later fill in and post.
		m_notiManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		intent = new Intent(this, Main.class);
		m_pend = PendingIntent.getActivity(this, 0, intent, 0);
		// 消息对象,参数依次为：图标(icon)，标题(tickerText)，状态栏显示的时间(when)　
		m_notification = new Notification(android.R.drawable.ic_lock_idle_alarm,
				"提醒信息", System.currentTimeMillis());
		// 消息标志　　
		m_notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 项目时间
		curDate = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = df.format(curDate);

		// 设置Context
		Manager._context = this;
		// 设置需要使用的控件
		lv_day = (ListView) findViewById(R.id.list_day);
		lv_unfinished = (ListView) findViewById(R.id.list_unfinished);

	}

	private void myHandler() {
		// 实例化Handler
		myHandler = new Handler() {
			public void handleMessage(Message m) {
				// The state value sent by Mythread or Unfinishthread selects the branch; a null
				// adapter clears the list view.
				int state = m.getData().getInt("state");
				switch (state) {
				case UNFINISH:
					lv_unfinished.setAdapter(listItemAdapterUn);
					dismissDialog(UNFINISH);
					break;
				case TODAY:
					// timeout is set by updateListToday when the server's first row carries a
					// timeout key. The app then goes to Login and closes this screen instead of
					// showing the list.
					if (!timeout) {
						lv_day.setAdapter(listItemAdapter);
						IAnimText mAnimText = (IAnimText) findViewById(R.id.flipper);
						mAnimText.setStrs(strs);
						mAnimText.startAnim();
						dismissDialog(TODAY);
						Log.v("time time");
					} else {
						Intent intent =new Intent(Main.this,Login.class);
						startActivity(intent);
						finish();
					}

					break;
				}
			}
		};
	}

	// /////////////////Life-start/////////////////////////////////////////////
	private ArrayList<String> strs = new ArrayList<String>();
	/**
	 * Written on Mythread by updateListToday and read later on the UI thread once the TODAY
	 * message is handled.
	 */
	private boolean timeout=false;
	/**
	 * Builds a fresh list of goal lines rather than changing the strs field; Mythread assigns the
	 * result. A type outside 0 to 3 with data present returns an empty list, and missing data
	 * gives the six bare labels.
	 */
	private ArrayList<String> setTitle() {
		HashMap<String, HashMap<String, String>> data = null;
		if(Manager.isConnected(this)){
			// GetLife maps an area name to that area's goal texts keyed by horizon.
			data = Manager.getProtocol().GetLife();
		}else{
			Manager.dialog(this, "检查不到可用的网络连接！");
		}
		ArrayList<String> strs = new ArrayList<String>();
		if (data != null) {
			switch (type) {
			case 0:
				rollData(data, strs, "shortterm");
				break;
			case 1:
				rollData(data, strs, "middleterm");
				break;
			case 2:
				rollData(data, strs, "longterm");
				break;
			case 3:
				rollData(data, strs, "goal");
				break;
			default:
				break;
			}
		} else {
			strs.add("事业目标: ");
			strs.add("财富目标: ");
			strs.add("家庭目标: ");
			strs.add("人脉目标: ");
			strs.add("健康目标: ");
			strs.add("学习目标: ");
		}
		return strs;
	}

	/**
	 * Always appends six lines in a fixed area order. An area absent from data still gets its
	 * label, so the rolling view keeps six entries. The type parameter shadows the field and names
	 * the horizon key.
	 */
	private void rollData(HashMap<String, HashMap<String, String>> data,
			ArrayList<String> strs, String type) {
		if (data.get("事业") != null) {
			strs.add("事业目标:" + data.get("事业").get(type));
		} else {
			strs.add("事业目标:");
		}
		if (data.get("财富") != null) {
			strs.add("财富目标:" + data.get("财富").get(type));
		} else {
			strs.add("财富目标:");
		}
		if (data.get("家庭") != null) {
			strs.add("家庭目标:" + data.get("家庭").get(type));
		} else {
			strs.add("家庭目标:");
		}
		if (data.get("人脉") != null) {
			strs.add("人脉目标:" + data.get("人脉").get(type));
		} else {
			strs.add("人脉目标:");
		}
		if (data.get("健康") != null) {
			strs.add("健康目标:" + data.get("健康").get(type));
		} else {
			strs.add("健康目标:");
		}
		if (data.get("学习") != null) {
			strs.add("学习目标:" + data.get("学习").get(type));
		} else {
			strs.add("学习目标:");
		}
	}
	// /////////////////Life-end/////////////////////////////////////////////

	// ///////////////今日目标-start///////////////////////////////////////
	private void updateListToday() {

		// Three outcomes: null leaves no adapter; a first row with a timeout key sets timeout;
		// otherwise rows are sorted and mapped to list items.
		list_today = Manager.getProtocol().GetDay(dateStr);
		if (list_today == null) {
			listItemAdapter = null;
		} else if (!list_today.get(0).containsKey("timeout")) {
			// Sorting list_today in place, before the rows are built, keeps row positions equal to
			// list indexes for the click handler.
			sort1(list_today);
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < list_today.size(); i++) {
				Hashtable<String, String> keys = list_today.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				String level = keys.get("level");
				// Icon choice: star_1 by default, star_2 for level 中, star_3 for 高. When len is
				// not 0, a row whose id is in newmsg gets the newmsg icon instead.
				int star_num = R.drawable.star_1;
				// len is 0 both when no notice arrived and when dailyobjectiesid holds a single
				// id; in either case only stars are used.
				if (len != 0) {
					// Setting j to newmsg.length ends the scan at the first match, so a later
					// mismatch cannot overwrite newmsg with a star. For newmsg {"5","8"} and a row
					// with id 8 and level 高: j=0 sets star_3, j=1 matches and sets newmsg.
					for (int j = 0; j < newmsg.length; j++) {
						if (keys.get("id").equals(newmsg[j])) {
							star_num = R.drawable.newmsg;
							j = newmsg.length;
						} else {
							if (level.equals("低")) {
								star_num = R.drawable.star_1;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
						}
					}
				} else {
					if (level.equals("中")) {
						star_num = R.drawable.star_2;
					}
					if (level.equals("高")) {
						star_num = R.drawable.star_3;
					}
				}
				String friends = keys.get("ifauthorize");
				// A shared item (ifauthorize "3") owned by another user is prefixed with the
				// owner's name in 【】; the user's own items show the text alone.
				if (friends.equals("3")
						&& !Manager.getProtocol().getUserId()
								.equals(keys.get("uid"))) {
					map.put("ItemNote", "【" + keys.get("username") + "】"
							+ keys.get("proceeding"));
				} else {
					map.put("ItemNote", keys.get("proceeding"));
				}
				map.put("ItemXing", star_num);
				// isloop "0" shows a time range; any other value, including a missing key, shows a
				// date range.
				if (keys.get("isloop") != null && keys.get("isloop").equals("0")) {
					map.put("ItemTime", keys.get("starttime") + "至"
							+ keys.get("endtime"));
				} else {
					map.put("ItemTime", keys.get("startdate") + "至"
							+ keys.get("enddate"));
				}
				listItem.add(map);
			}
			// The keys array and the id array pair up by position: ItemXing to Xing, ItemTime to
			// Time, ItemNote to Note.
			listItemAdapter = new SimpleAdapter(this, listItem,
					R.layout.main_listview_item, new String[] { "ItemXing",
							"ItemTime", "ItemNote" }, new int[] { R.id.Xing,
							R.id.Time, R.id.Note });

		} else {
			listItemAdapter = null;
			timeout=true;
			Log.v("wuwuwuwu2");
		}
	}

	// ///////////////今日目标-end///////////////////////////////////////

	// ///////////////行动-unfinished/////////////////////////////////////////////
	private void updateListUnfinished() {
		list_unfinish = Manager.getProtocol().GetUnfinish();
		if (list_unfinish != null) {
			// Sorted in place so position i in the list view, list_unfinish and listItemUnfi all
			// name the same action.
			sort(list_unfinish);
			listItemUnfi = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < list_unfinish.size(); i++) {
				HashMap<String, String> keys = list_unfinish.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				String level = keys.get("level");
				int star_num = R.drawable.star_1;
				if (level.equals("中")) {
					star_num = R.drawable.star_2;
				}
				if (level.equals("高")) {
					star_num = R.drawable.star_3;
				}
				String friends = keys.get("ifauthorize");
				if (friends.equals("1")) {
				}
				map.put("ItemXing", star_num);
				if (keys.get("isloop") != null && keys.get("isloop").equals("0")) {
					map.put("ItemTime", keys.get("starttime") + "至"
							+ keys.get("endtime"));
				} else {
					map.put("ItemTime", keys.get("startdate") + "至"
							+ keys.get("enddate"));
				}
				map.put("ItemNote", keys.get("proceeding"));
				listItemUnfi.add(map);
			}
			listItemAdapterUn = new SimpleAdapter(this, listItemUnfi,
					R.layout.main_listview_item, new String[] { "ItemXing",
							"ItemTime", "ItemNote" }, new int[] { R.id.Xing,
							R.id.Time, R.id.Note });

		} else {
			listItemAdapterUn = null;

		}
	}

	// ///////////////行动-unfinished/////////////////////////////////////////////
	private String initTime(String time) {
		// Pads the hour and the minute to two digits: "9:5" becomes "09:05", and "12:30" is
		// returned as is. Each part must parse as an int, or a NumberFormatException is thrown.
		String t = (Integer.parseInt(time.split(":")[0]) > 9 ? time.split(":")[0]
				: "0" + time.split(":")[0])
				+ ":"
				+ (Integer.parseInt(time.split(":")[1]) > 9 ? time.split(":")[1]
						: "0" + time.split(":")[1]);

		return t;
	}

	/**
	 * 按开始日期和时间冒泡排序，时间晚的排在前面。
	 */
	private void sort(ArrayList<HashMap<String, String>> list) {
		// Each entry needs startdate as y-m-d and starttime as h:m, or the parsing below throws.
		long[] mtimes = new long[list.size()];
		for (int i = 0; i < mtimes.length; i++) {
			String date = list.get(i).get("startdate");
			String time = list.get(i).get("starttime");
			// The key counts seconds with 30-day months and 360-day years. Only the year term is a
			// long, and the int month term peaks near 12*2,592,000, well within int. Day 31 of
			// month m and day 1 of month m+1 get the same key.
			mtimes[i] = Long.valueOf(date.split("-")[0]) * 12 * 30 * 24 * 60
					* 60 + Integer.valueOf(date.split("-")[1]) * 30 * 24 * 60
					* 60 + Integer.valueOf(date.split("-")[2]) * 24 * 60 * 60;
			// Same day, starts 08:30 and 14:00: keys differ by 5*3600+30*60 = 19,800 seconds, and
			// the 14:00 entry ends first.
			mtimes[i] += Long.valueOf(time.split(":")[0]) * 60 * 60
					+ Integer.valueOf(time.split(":")[1]) * 60;
		}
		// 冒泡排序。
		for (int i = 0; i < mtimes.length - 1; i++) {
			for (int j = 0; j < mtimes.length - i - 1; j++) {
				// The pair is swapped only when the left key is strictly smaller, so the order is
				// descending and equal keys keep their incoming order. An empty or one-entry list
				// is left unchanged.
				if (mtimes[j] < mtimes[j + 1]) {
					long temp = mtimes[j];
					HashMap<String, String> ht = list.get(j);
					mtimes[j] = mtimes[j + 1];
					mtimes[j + 1] = temp;
					// The list is swapped together with mtimes so each key stays beside its own
					// entry.
					list.set(j, list.get(j + 1));
					list.set(j + 1, ht);
				}
			}
		}
	}

	/**
	 * 按开始日期和时间冒泡排序，时间晚的排在前面。
	 */
	private void sort1(ArrayList<Hashtable<String, String>> list) {
		// Same key and ordering as sort, for the Hashtable rows that GetDay returns.
		long[] mtimes = new long[list.size()];
		for (int i = 0; i < mtimes.length; i++) {
			String date = list.get(i).get("startdate");
			String time = list.get(i).get("starttime");
			mtimes[i] = Long.valueOf(date.split("-")[0]) * 12 * 30 * 24 * 60
					* 60 + Integer.valueOf(date.split("-")[1]) * 30 * 24 * 60
					* 60 + Integer.valueOf(date.split("-")[2]) * 24 * 60 * 60;
			mtimes[i] += Long.valueOf(time.split(":")[0]) * 60 * 60
					+ Integer.valueOf(time.split(":")[1]) * 60;
		}
		// 冒泡排序。
		for (int i = 0; i < mtimes.length - 1; i++) {
			for (int j = 0; j < mtimes.length - i - 1; j++) {
				if (mtimes[j] < mtimes[j + 1]) {
					long temp = mtimes[j];
					Hashtable<String, String> ht = list.get(j);
					mtimes[j] = mtimes[j + 1];
					mtimes[j + 1] = temp;
					list.set(j, list.get(j + 1));
					list.set(j + 1, ht);
				}
			}
		}
	}

	/**
	 * 设置按钮栏的按钮监听
	 */
	public void setOnlistener() {

		lv_day.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position indexes list_today directly, which holds because the rows were built
				// from the sorted list in the same order.
				Hashtable<String, String> map = list_today.get(position);
				String newmsg_id=list_today.get(position).get("id");
				// Reports the clicked item's id through SetSeeState before opening the detail
				// screen.
				Manager.getProtocol().SetSeeState("1", newmsg_id, "3");
				Intent intent = new Intent(Main.this, InfoDayaction.class);
				Bundle bundle = new Bundle();
				// Every field of the row is copied as a string extra, so InfoDayaction receives
				// the same keys the server sent.
				Set<String> set = map.keySet();
				Iterator<String> itr = set.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					bundle.putString(key, map.get(key));
				}
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		lv_unfinished.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {

				// 每日行动长按弹出框：删除、设置完成、当前日期选项
				final View v = View.inflate(Main.this,
						R.layout.unfinished_item_click_dialog, null);
				// Holds three options (delete, mark finished, open the day). Each one first
				// dismisses this dialog.
				final AlertDialog dialog = new AlertDialog.Builder(Main.this)
						.setView(v).setTitle("行动选项").create();
				v.findViewById(R.id.main_item_dialog_delete).setOnClickListener(
						new OnClickListener() {// 删除
							public void onClick(View v) {
								dialog.dismiss();
								new AlertDialog.Builder(Main.this)
										.setMessage("是否删除此日行动？")
										.setNeutralButton("删除",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dlg,
															int sumthin) {
														dlg.dismiss();
														// The delete is sent to the server first; if
														// DelDayNote returns false, nothing local changes.
														if (!Manager
																.getProtocol()
																.DelDayNote(
																		list_unfinish
																				.get(position)
																				.get("id")))
															return;
														// Both lists are cut at the same position, so
														// list_unfinish stays aligned with the adapter rows
														// that the position-based handlers rely on. The rows
														// are removed only when DelDayNote succeeds.
														list_unfinish
																.remove(position);
														listItemUnfi
																.remove(position);
														// A new adapter is built over the shortened
														// listItemUnfi and bound, so the view shows the row
														// gone.
														listItemAdapterUn = new SimpleAdapter(
																Main.this,
																listItemUnfi,
																R.layout.main_listview_item,
																new String[] {
																		"ItemXing",
																		"ItemTime",
																		"ItemNote" },
																new int[] {
																		R.id.Xing,
																		R.id.Time,
																		R.id.Note });
														lv_unfinished
																.setAdapter(listItemAdapterUn);
													}

												})
										.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dlg,
															int sumthin) {
														dlg.dismiss();
													}
												}).show();

							}
						});
				v.findViewById(R.id.main_item_dialog_setfinish)
						.setOnClickListener(new OnClickListener() {// 设置完成

							public void onClick(View v) {
								dialog.dismiss();
								// Same local update as delete, run only when SetDayNoteachieve
								// reports success.
								boolean result = Manager
										.getProtocol()
										.SetDayNoteachieve(
												list_unfinish.get(position).get("id"));
								if (result) {
									list_unfinish.remove(position);
									listItemUnfi.remove(position);
									listItemAdapterUn = new SimpleAdapter(
											Main.this,
											listItemUnfi,
											R.layout.main_listview_item,
											new String[] { "ItemXing",
													"ItemTime", "ItemNote" },
											new int[] { R.id.Xing, R.id.Time,
													R.id.Note });
									lv_unfinished.setAdapter(listItemAdapterUn);
								}
							}
						});
				v.findViewById(R.id.main_item_dialog_currentday)
						.setOnClickListener(new OnClickListener() {// 当前日期

							public void onClick(View v) {
								dialog.dismiss();
								// Opens NoteDay on the action's start date, with the action id as
								// noteid.
								String date = list_unfinish.get(position).get(
										"startdate");
								String id = list_unfinish.get(position).get("id");
								Intent intent = new Intent(Main.this,
										NoteDay.class);
								Bundle bundle = new Bundle();
								bundle.putString("date", date);
								bundle.putString("noteid", id);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
				dialog.show();
				// Returning true consumes the long press, so the row's click does not fire too.
				return true;
			}
		});

		lv_unfinished.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Same extras copy as the today list, taken from the sorted unfinished row at this
				// position.
				HashMap<String, String> map = list_unfinish.get(position);
				Intent intent = new Intent(Main.this, InfoDayaction.class);
				Bundle bundle = new Bundle();
				Set<String> set = map.keySet();
				Iterator<String> itr = set.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					bundle.putString(key, map.get(key));
				}
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		// 新增行动按钮
		iv_new.findViewById(R.id.bottombar_new).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
					}
				});

		// 未完成行动按钮
		iv_unfinished.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The first tap shows the UNFINISH progress dialog and starts Unfinishthread.
				// Offline, only a message is shown, and isload is still cleared.
				if (isload) {
					if(Manager.isConnected(Main.this)){
						try {
							showDialog(UNFINISH);
						} catch (Exception e) {
							System.out.print("exception");
						}
						new Thread(new Unfinishthread()).start();
					}else{
						Manager.dialog(Main.this, "检查不到可用的网络连接！");
					}
					isload = false;
				}
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.details);
				vf
						.setAnimation(AnimationUtils.loadAnimation(v.getContext(),
								R.anim.right_in));
				// From linear_main the flipper steps forward; from any other child it steps back.
				if (vf.getCurrentView().equals(vf.findViewById(R.id.linear_main))) {
					vf.showNext();
				} else {
					vf.showPrevious();
				}
				// Clickable states keep the shown tab's own button inert while the other buttons
				// stay active.
				iv_unfinished.setClickable(false);
				iv_main.setClickable(true);
				iv_right.setClickable(true);
				iv_left.setVisibility(View.VISIBLE);
				iv_mid.setVisibility(View.INVISIBLE);
				if (theme == 0) {
					iv_unfinished
							.setImageResource(R.drawable.bottombar_unfinished_pressed);
					iv_main.setImageResource(R.drawable.bottombar_main_normal);
					iv_right.setImageResource(R.drawable.main_back);
				} else {
					iv_unfinished
							.setImageResource(R.drawable.bottombar_unfinished_pressed02);
					iv_main
							.setImageResource(R.drawable.bottombar_main_normal02);

					iv_right.setImageResource(R.drawable.main_back02);
				}

				isFirst = false;
			}
		});

		// 主页按钮
		iv_main.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.details);
				vf.setAnimation(AnimationUtils.loadAnimation(v.getContext(),
						R.anim.bottom_out));
				// From ll_day the flipper steps forward; from any other child it steps back.
				if (vf.getCurrentView().equals(vf.findViewById(R.id.ll_day))) {
					vf.showNext();
				} else {
					vf.showPrevious();
				}
				iv_unfinished.setClickable(true);
				iv_main.setClickable(false);
				iv_right.setClickable(true);
				iv_mid.setVisibility(View.VISIBLE);
				iv_left.setVisibility(View.INVISIBLE);
				if (theme == 0) {
					iv_main.setImageResource(R.drawable.bottombar_main_pressed);
					iv_unfinished.setImageResource(R.drawable.bottombar_unfinished_normal);
					iv_right.setImageResource(R.drawable.main_back);
				} else {
					iv_main.setImageResource(R.drawable.bottombar_main_pressed02);
					iv_unfinished
							.setImageResource(R.drawable.bottombar_unfinished_normal02);

					iv_right.setImageResource(R.drawable.main_back02);
				}

				isFirst = false;
			}
		});

		// 未完成界面的返回按钮
		findViewById(R.id.topbar_right).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Acts only once a bottom tab has been used; until then the button is inert.
				if (!isFirst) {
					ViewFlipper vf = (ViewFlipper) findViewById(R.id.details);
					vf.setAnimation(AnimationUtils.loadAnimation(v.getContext(),
							R.anim.push_left_in));
					// From ll_unfinish the flipper steps forward; from any other child it steps
					// back.
					if (vf.getCurrentView()
							.equals(vf.findViewById(R.id.ll_unfinish))) {
						vf.showNext();
					} else {
						vf.showPrevious();
					}
					iv_unfinished.setClickable(true);
					iv_main.setClickable(true);
					iv_mid.setVisibility(View.INVISIBLE);
					iv_left.setVisibility(View.INVISIBLE);
					if (theme == 0) {
						iv_main
								.setImageResource(R.drawable.bottombar_main_normal);
						iv_unfinished
								.setImageResource(R.drawable.bottombar_unfinished_normal);
						iv_right
								.setImageResource(R.drawable.main_back);

					} else {
						iv_main
								.setImageResource(R.drawable.bottombar_main_normal02);
						iv_unfinished
								.setImageResource(R.drawable.bottombar_unfinished_normal02);

						iv_right
								.setImageResource(R.drawable.main_back02);

					}
					// The last image set here is main_todayact, replacing the theme-specific image
					// chosen just above.
					iv_right.setClickable(false);
					iv_right.setImageResource(R.drawable.main_todayact);
				}

			}
		});

		// 底部栏行动按钮
		findViewById(R.id.bottombar_new).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, InfoDayaction.class);
				Bundle bundle = new Bundle();
				// Prefills the new action with today's date.
				bundle.putString("sdate", dateStr);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 底部按钮栏的按钮监听
		// 日记
		findViewById(R.id.main_day).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, NoteDay.class);
				startActivity(intent);

			}
		});
		// 周目标
		findViewById(R.id.main_week).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, WeeklyGoal.class);
				startActivity(intent);
			}
		});
		// 月行动
		findViewById(R.id.main_month).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, MonthlyTarget.class);
				startActivity(intent);
			}
		});
		// 年目标
		findViewById(R.id.main_year).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, AnnualTarget.class);
				startActivity(intent);
			}
		});
		// 生活事业
		findViewById(R.id.main_life).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Blueprint.class);
				startActivity(intent);
			}
		});

		// 未完成的每日行动
		findViewById(R.id.main_unfinish).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, ActionUnfinished.class);
				startActivity(intent);
			}
		});

		// 资源库
		findViewById(R.id.main_resource).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Material.class);
				startActivity(intent);
			}
		});

		// 设置
		findViewById(R.id.main_setting).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Setting.class);
				startActivity(intent);
			}
		});

		// 退出
		findViewById(R.id.main_exit).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(Main.this).setTitle(R.string.exit_cer)
						.setIcon(R.drawable.tip_sign).setMessage(R.string.mes)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface,
											int i) {
										// Writes UP=false, then asks ActivityManager to restart
										// the package and finishes this screen.
										SharedPreferences prefsRemind = getSharedPreferences(
												"PREFS_WORLD_WRITABLE",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor prefsRemindEditor = prefsRemind
												.edit();
										prefsRemindEditor.putBoolean("UP", false);
										prefsRemindEditor.commit();
										ActivityManager am = (ActivityManager) Main.this
												.getSystemService(ACTIVITY_SERVICE);
										am.restartPackage(getPackageName());
										finish();
									}
								}).setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface,
											int i) {

									}
								}).create().show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			ViewFlipper vf = (ViewFlipper) findViewById(R.id.details);
			// The exit dialog shows only on ll_day. The code below still runs right away, because
			// show() does not wait for a choice.
			if (vf.getCurrentView().equals(vf.findViewById(R.id.ll_day))) {
				new AlertDialog.Builder(Main.this).setTitle(R.string.exit_cer)
						.setIcon(R.drawable.tip_sign).setMessage(R.string.mes)
						.setPositiveButton("退出",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface,
											int i) {
										SharedPreferences prefsRemind = getSharedPreferences(
												"PREFS_WORLD_WRITABLE",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor prefsRemindEditor = prefsRemind
												.edit();
										// Exit stores UP=false, the same as the exit menu button.
										prefsRemindEditor.putBoolean("UP", false);
										prefsRemindEditor.commit();
										ActivityManager am = (ActivityManager) Main.this
												.getSystemService(ACTIVITY_SERVICE);
										am.restartPackage(getPackageName());
										finish();
									}
								}).setNegativeButton("挂起",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface,
											int i) {
										SharedPreferences prefsRemind = getSharedPreferences(
												"PREFS_WORLD_WRITABLE",
												Context.MODE_PRIVATE);
										// Suspend stores UP=true and posts a running notice under
										// id 0 before finishing. Tapping it reopens Main through
										// m_pend.
										prefsRemindEditor = prefsRemind.edit();
										prefsRemindEditor.putBoolean("UP", true);
										prefsRemindEditor.commit();
										m_notification.icon = R.drawable.icon;
										m_notification.tickerText = "行动力系统正在运行";
										m_notification.defaults = Notification.DEFAULT_SOUND;
										m_notification.setLatestEventInfo(Main.this,
												"行动力系统", "旗帜行动力系统正在运行...",
												m_pend);
										m_notiManager.notify(0, m_notification);

										finish();
									}
								}).create().show();

			}

			// These two checks run in sequence; the second reads the current child after any step
			// taken by the first.
			if (vf.getCurrentView().equals(vf.findViewById(R.id.ll_unfinish))) {
				vf.setAnimation(AnimationUtils.loadAnimation(getBaseContext(),
						R.anim.push_left_in));
				vf.showNext();
			}
			if (vf.getCurrentView().equals(vf.findViewById(R.id.linear_main))) {
				vf.setAnimation(AnimationUtils.loadAnimation(getBaseContext(),
						R.anim.push_left_in));
				vf.showPrevious();
			}
			iv_unfinished.setClickable(true);
			iv_main.setClickable(true);
			iv_mid.setVisibility(View.INVISIBLE);
			iv_left.setVisibility(View.INVISIBLE);

			if (theme == 0) {
				iv_main.setImageResource(R.drawable.bottombar_main_pressed);
				iv_unfinished.setImageResource(R.drawable.bottombar_unfinished_normal);
				iv_right.setImageResource(R.drawable.main_back);

			} else {
				iv_main.setImageResource(R.drawable.bottombar_main_normal02);
				iv_unfinished
						.setImageResource(R.drawable.bottombar_unfinished_normal02);
				iv_right.setImageResource(R.drawable.main_back02);
			}
			// As with the top-right button, the bar ends inert with the main_todayact image.
			iv_right.setClickable(false);
			iv_right.setImageResource(R.drawable.main_todayact);
		}
		// Back is consumed here; other keys, such as volume, go on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads today's list and the goal lines off the UI thread, then posts TODAY so myHandler binds
	 * them.
	 */
	class Mythread extends Thread {
		public void run() {
			updateListToday();
			// strs is assigned here on the worker thread; the handler reads it only after the
			// message below arrives.
			strs = setTitle();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", TODAY);

			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Loads the unfinished list off the UI thread, then posts UNFINISH so myHandler binds it and
	 * closes the dialog.
	 */
	class Unfinishthread extends Thread {
		public void run() {
			updateListUnfinished();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", UNFINISH);

			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Starts the intent in a new task; if no activity handles it or permission is refused, a short
	 * toast appears instead of a crash.
	 */
	void startActivitySafely(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "无法打开软件", Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, "无法打开软件", Toast.LENGTH_SHORT).show();
		}
	}

	public void onRestart() {
		super.onRestart();
		// theme was copied when this instance was created, so a change made in another screen
		// restarts Main to apply the new icons.
		if (theme != Manager.theme) {
			Intent intent = new Intent(Main.this, Main.class);
			startActivity(intent);
			finish();
		}
	}

}
