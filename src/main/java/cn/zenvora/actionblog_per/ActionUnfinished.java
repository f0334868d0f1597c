/*
 * Lists the user's unfinished day actions, newest first, and lets the user open, delete, complete
 * or reschedule each one. onCreate shows a progress dialog and starts a worker thread that fetches
 * the rows through Manager.getProtocol(), sorts them and builds a SimpleAdapter. The worker then
 * messages the UI-thread handler, which attaches the adapter and dismisses the dialog. While the
 * list is built, actions older than the user's chosen limit are marked done on the server and left
 * out. list_unfinish and adapter are shared state: row positions index list_unfinish directly.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.zenvora.actionblog_per.add.InfoDayaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ActionUnfinished extends MyActivity {

	private ListView lv_unfinished;
	private static final int UNFINISH = 1;
	private Handler myHandler;
	/**
	 * Server rows in display order; a click at position N reads list_unfinish.get(N), so it must
	 * stay aligned with the adapter's rows.
	 */
	private ArrayList<HashMap<String, String>> list_unfinish;
	private SimpleAdapter adapter;
	private int theme = Manager.theme;
	private String enddate;
	private Date curDate;
	private String dateStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unfinished);
		curDate = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = df.format(curDate);
		lv_unfinished = (ListView) findViewById(R.id.list_unfinished);
		// The handler is created before the thread starts because Mythread posts to myHandler when
		// it finishes.
		myHandler();
		// The dialog is shown before the worker starts, so the handler always has a dialog to
		// dismiss.
		showDialog(UNFINISH);
		new Thread(new Mythread()).start();
		setOnlistener();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case UNFINISH:
			dialog = dialogshow();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	};

	private Dialog dialogshow() {
		ProgressDialog loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("数据加载中. 请稍等...");
		return loadingDialog;
	}

	private void myHandler() {
		// Built on the UI thread in onCreate, so handleMessage runs there and may touch the
		// ListView.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				int state = msg.getData().getInt("state");
				switch (state) {
				case UNFINISH:
					lv_unfinished.setAdapter(adapter);
					// If the fetch returned null, adapter was never built and the list is set with
					// no adapter.
					dismissDialog(UNFINISH);
					break;
				}
			}
		};
	}

	class Mythread extends Thread {
		@Override
		public void run() {
			// Network fetch and sorting run off the UI thread; only the finished adapter is handed
			// back through the message.
			updateListUnfinished();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("state", UNFINISH);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	private void setOnlistener() {
		// 短按按钮时
		lv_unfinished.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map = list_unfinish.get(position);
				Intent intent = new Intent(ActionUnfinished.this,
						InfoDayaction.class);
				Bundle bundle = new Bundle();
				// Every key of the row map is copied into the extras, so InfoDayaction receives
				// the full record.
				Iterator<String> item = map.keySet().iterator();
				while (item.hasNext()) {
					String key = item.next();
					bundle.putString(key, map.get(key));
				}
				intent.putExtras(bundle);
				ActionUnfinished.this.startActivity(intent);
			}
		});
		// 长按按钮时
		lv_unfinished
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						View v = View.inflate(ActionUnfinished.this,
								R.layout.unfinished_item_click_dialog, null);
						final AlertDialog dialog = new AlertDialog.Builder(
								ActionUnfinished.this).setView(v).setTitle(
								"行动选项").create();
						// 删除按钮
						v.findViewById(R.id.main_item_dialog_delete)
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
										new AlertDialog.Builder(
												ActionUnfinished.this)
												.setMessage("是否删除此日行动？")
												.setNeutralButton(
														"删除",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dlg,
																	int which) {
																dlg.dismiss();
																// On a failed server delete nothing changes locally.
																if (!Manager.getProtocol()
																		.DelDayNote(list_unfinish
																				.get(position)
																				.get("id")))
																	return;
																list_unfinish
																		.remove(position);
																// Reloads from the server, which replaces
																// list_unfinish and rebuilds adapter before it is
																// reattached.
																updateListUnfinished();
																lv_unfinished.setAdapter(adapter);
															}
														})
												.setNegativeButton(
														"取消",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dlg,
																	int which) {
																dlg.dismiss();
															}
														}).show();
									}
								});
						// 完成按钮
						v.findViewById(R.id.main_item_dialog_setfinish)
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
										boolean result = Manager.getProtocol()
												.SetDayNoteachieve(list_unfinish
														.get(position).get("id"));
										if (result) {// 完成成功的话重新加载数据和列表
											list_unfinish.remove(position);
											updateListUnfinished();
											lv_unfinished.setAdapter(adapter);
										}
									}
								});
						// 从当前时间开始按钮
						v.findViewById(R.id.main_item_dialog_currentday)
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
										String date = list_unfinish
												.get(position).get("startdate");
										String id = list_unfinish.get(position)
												.get("id");
										// Opens NoteDay with the action's start date and id so it
										// can be rescheduled from there.
										Intent intent = new Intent(
												ActionUnfinished.this,
												NoteDay.class);
										Bundle bundle = new Bundle();
										bundle.putString("date", date);
										bundle.putString("noteid", id);
										intent.putExtras(bundle);
										ActionUnfinished.this
												.startActivity(intent);
									}
								});
						dialog.show();
						// Returning true consumes the long press, so the short-click handler does
						// not also fire.
						return true;
					}
				});
	}

	// 从服务器上得到加载并设置新的数据
	private void updateListUnfinished() {
		// A null result leaves adapter as it was.
		list_unfinish = Manager.getProtocol().GetUnfinish();
		if (list_unfinish != null) {
			sort(list_unfinish);
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < list_unfinish.size(); i++) {
				HashMap<String, String> item = list_unfinish.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				String startdate = item.get("startdate");
				// Once marked done on the server the entry leaves list_unfinish too, so it gets no row
				// and the list stays aligned with the rows.
				if (Tofinish(startdate) && Manager.getProtocol().SetDayNoteachieve(item.get("id"))) {//超时的行动自动设置为done
					Log.v(item.get("id")+" is seted finish!!");
					// i-- cancels the loop's i++, so the element that moved into slot i is not
					// skipped.
					list_unfinish.remove(i--);
					continue;
				}
				String level = item.get("level"); // 行动级别用来确定星的数量
				// Level picks the star image: "中" gives two stars, "高" three, anything else one.
				int star_num = R.drawable.star_1;
				if (level.equals("中")) {
					star_num = R.drawable.star_2;
				}
				if (level.equals("高")) {
					star_num = R.drawable.star_3;
				}
				String friends = item.get("ifauthorize");
				if (friends.equals("1")) {
					
				}
				map.put("ItemXing", star_num);
				map.put("ItemTime", item.get("startdate") + " "
						+ initTime(item.get("starttime")));
				map.put("ItemNote", item.get("proceeding"));
				listItem.add(map);
			}

			// Maps each row's keys to the star, time and note views of the item layout, in the
			// same order as list_unfinish.
			adapter = new SimpleAdapter(this, listItem, R.layout.main_listview_item, new String[] {
					"ItemXing", "ItemTime", "ItemNote" }, new int[] {
					R.id.Xing, R.id.Time, R.id.Note });
		}
	}

	/**
	 * 初始化时分 (时：分) 长度为5
	 */
	private String initTime(String time) {
		// 不足两位的补0
		return (Integer.parseInt(time.split(":")[0]) > 9 ? time.split(":")[0]: "0" + time.split(":")[0])
				+ ":"
				+ (Integer.parseInt(time.split(":")[1]) > 9 ? time.split(":")[1]: "0" + time.split(":")[1]);
	}
	
	/**
	 * 计算给定日期到今天相差的天数
	 * 
	 * @return 相差天数
	 */
	private int Caltime(String edate){
        // edate must be "yyyy-MM-dd"; its three parts are parsed as integers.
        int eyear=Integer.valueOf(edate.split("-")[0]);
        int emonth=Integer.valueOf(edate.split("-")[1]);
        int eday=Integer.valueOf(edate.split("-")[2]);
        Calendar cal = Calendar.getInstance();
        // Calendar counts months from 0. Hour, minute and millisecond stay as getInstance set them,
        // so both share a time of day.
        cal.set(eyear, emonth - 1, eday);   
        Date d1=cal.getTime();
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");       
		String curdate= sdf.format(dt);
        int cyear=Integer.valueOf(curdate.split("-")[0]);
        int cmonth=Integer.valueOf(curdate.split("-")[1]);
        int cday=Integer.valueOf(curdate.split("-")[2]);
        cal.set(cyear, cmonth - 1, cday);   
        Date d2=cal.getTime();
        // The result is positive when edate lies in the past, e.g. edate 2020-03-01 with today
        // 2020-03-10 gives 9.
        long daterange=d2.getTime() - d1.getTime();
        long time=(long) 1000*24*60*60;
		// Integer division drops any part of a day.
		return (int)(daterange/time);
	}
	/**
	 * 是否应该设置为已完成
	 * 
	 * @return false or true
	 */
	
	private boolean Tofinish(String edate){
		// Setting UNFINISHTIME maps 0, 1, 2, 3 to 1, 3, 7, 30 days; an unset value defaults to 2
		// (7 days), and other values also keep 7.
		int limit=7;
		SharedPreferences sp = this.getSharedPreferences("PREFS_WORLD_WRITABLE", Context.MODE_PRIVATE);
		int judge=sp.getInt("UNFINISHTIME", 2);
		switch(judge){
		case 0:limit=1;break;
		case 1:limit=3;break;
		case 2:limit=7;break;
		case 3:limit=30;break;
		}
		int days=Caltime(edate);
		// Strictly greater: with a 7-day limit, an action started 7 days ago stays open and one
		// from 8 days ago is closed.
		if (days>limit){
			return true;
		}
		else{
			return false;
		}
	}

	// 最近时间排序到最前,使用冒泡排序法
	private void sort(ArrayList<HashMap<String, String>> list) {// 排序
		long[] mtimes = new long[list.size()];
		for (int i = 0; i < mtimes.length; i++) {
			String date = list.get(i).get("startdate");
			String time = list.get(i).get("starttime");
			// A seconds key that counts 360-day years and 30-day months; it only needs to order
			// entries, not measure real spans.
			mtimes[i] = Long.valueOf(date.split("-")[0]) * 360 * 24 * 3600
					+ Integer.valueOf(date.split("-")[1]) * 30 * 24 * 3600
					+ Integer.valueOf(date.split("-")[2]) * 24 * 3600;
			// Within one day, 10:30 gives 37800 and 09:45 gives 35100, so 10:30 ranks first.
			mtimes[i] += Long.valueOf(time.split(":")[0]) * 3600
					+ Integer.valueOf(time.split(":")[1]) * 60;
		}
		for (int i = 0; i < mtimes.length - 1; i++) {
			for (int j = 0; j < mtimes.length - i - 1; j++) {
				// Swaps when the left key is smaller, so larger (later) times move to the front;
				// keys and list rows are swapped together to stay paired.
				if (mtimes[j] < mtimes[j + 1]) {
					long temp = mtimes[j];
					HashMap<String, String> ht = list.get(j);
					mtimes[j] = mtimes[j + 1];
					mtimes[j + 1] = temp;
					list.set(j, list.get(j + 1));
					list.set(j + 1, ht);
				}
			}
		}
	}

}
