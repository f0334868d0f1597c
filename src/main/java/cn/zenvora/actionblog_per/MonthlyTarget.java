/*
 * Shows one month's targets in an expandable list with eight category groups. onCreate sets the
 * year and month from the launching extras or the clock, shows a progress dialog, and builds the
 * list data on a worker thread. That thread then sends a message to a Handler, which attaches the
 * adapter on the UI thread and removes the dialog. A horizontal fling on the title relaunches the
 * screen for the neighbouring month, and tapping a child opens InfoMonthlyTarget with that row's
 * fields. mlist holds the raw rows in the same group and child order as the adapter, which is what
 * lets a click find its row.
 */
package cn.zenvora.actionblog_per;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoMonthlyTarget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Only the title label is given this class as touch listener, so only gestures on the title drive
 * month paging.
 */
public class MonthlyTarget extends MyActivity implements View.OnTouchListener {
	private ArrayList<HashMap<String, String>> list;
	/**
	 * c is the clock at title setup; month (1–12) and year are the month on screen, and the
	 * options menu compares them with c.
	 */
	private Calendar c;
	private int month;
	private int year;
	/**
	 * The string forms of month and year are used by the protocol queries and the new-target
	 * intent. If parsing the extras throws, they stay null.
	 */
	private String curmonth, curyear;
	/**
	 * Only its null check matters, and that check only sets the local text in updateListview.
	 */
	private ArrayList<HashMap<String, String>> sumuplist = new ArrayList<HashMap<String, String>>();
	/**
	 * Raw rows per group, index-aligned with the adapter's groups and children. Each
	 * updateListview clears and refills it.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> mlist = new ArrayList<ArrayList<HashMap<String, String>>>();
	private SimpleExpandableListAdapter mAdapter;
	private ExpandableListView monthList;
	private GestureDetector mGestureDetector = null;
	private Handler myHandler;
	/**
	 * Read once per instance; 1 selects the alternate backgrounds.
	 */
	private int theme = Manager.theme;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_month);
		mGestureDetector = new GestureDetector(this,
				new MyGestureListener());
		// Must run before the worker thread starts, because updateListview reads curyear and
		// curmonth.
		initTitle();
		monthList = (ExpandableListView) findViewById(R.id.note_month_ExpandableListView);
		initView();
		// Created on the UI thread, so handleMessage runs there. Any message means mAdapter is
		// built.
		myHandler = new Handler() {
			public void handleMessage(Message msg) { // Handler类接收数据的方法
				monthList.setAdapter(mAdapter);

				monthList.setGroupIndicator(null);
				monthList.setDivider(null);
				// Opens the first group, "财富指标", by default.
				monthList.expandGroup(0);
				// removeDialog also drops the cached dialog, so a later showDialog(0) builds a new
				// one through onCreateDialog.
				removeDialog(0);
			}
		};
		showDialog(0);
		// The dialog is shown first; the thread fills mAdapter and only then sends a message.
		new Thread(new Mythread()).start();
		setOnlistener();
	}

	/* Dialog显示 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 0 yields a dialog; any other id returns null.
		switch (id) {
		case 0:
			dialog = dialogshow();
			break;
		default:
			break;
		}
		return dialog;
	}

	private Dialog dialogshow() {
		ProgressDialog loadingDialog = new ProgressDialog(MonthlyTarget.this);
		loadingDialog.setMessage("数据加载中.请稍等...");
		return loadingDialog;
	}

	private void initView() {
		View item = LayoutInflater.from(MonthlyTarget.this).inflate(R.layout.expandable_group_item, null);
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_day_top);
		LinearLayout ll_item = (LinearLayout)item.findViewById(R.id.bg_expandable_item);
		// Theme 1 swaps the top bar and the inflated group item to the alternate drawables; other
		// themes keep the layout defaults.
		if(theme == 1){
			ll_item.setBackgroundResource(R.drawable.bg_expandable_item02);
			ll.setBackgroundResource(R.drawable.bg_top02);
		}
	}

	private void setOnlistener() {
		monthList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				@SuppressWarnings("rawtypes")
				HashMap map = mlist.get(groupPosition).get(childPosition);
				System.out.print(groupPosition);
				Intent intent = new Intent(MonthlyTarget.this,
						InfoMonthlyTarget.class);
				Bundle bundle = new Bundle();
				@SuppressWarnings("rawtypes")
				Iterator itr = map.keySet().iterator();
				// Copies every key of the row, as GetMonth returned it, into extras. This includes
				// the id, content, level, type and subtype read in updateListview.
				while (itr.hasNext()) {
					String key = (String) itr.next();
					bundle.putString(key, (String) map.get(key));
				}
				intent.putExtras(bundle);
				startActivity(intent);
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
	}

	private void initTitle() {
		c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1.
		month = c.get(Calendar.MONTH) + 1;
		year = c.get(Calendar.YEAR);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			try {
				// 翻页时沿用所显示月份的年份
				String yearStr = bundle.getString("year");
				// Without a "year" extra, the current year is kept.
				if (yearStr != null) {
					year = Integer.parseInt(yearStr);
				}
				// If "date" is missing, parseInt(null) throws NumberFormatException. The catch
				// then leaves curmonth and curyear null.
				month = Integer.parseInt(bundle.getString("date"));
				// Wraps only one step out of range, which matches onFling's ±1. For example, date
				// "0" with year Y gives month 12 of Y−1, and date "13" gives month 1 of Y+1.
				if (month < 1) {
					month = 12;
					year--;
				}
				if (month > 12) {
					month = 1;
					year++;
				}
				curmonth = String.valueOf(month);
				curyear = String.valueOf(year);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			curmonth = String.valueOf(month);
			curyear = String.valueOf(year);
		}
		TextView dateLabel = (TextView) findViewById(R.id.note_month_title_date);
		dateLabel.setText(curyear + "年" + curmonth + "月目标");
		dateLabel.setOnTouchListener(this);
	}

	// 更新链表
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updateListview() {
		// Runs on the worker thread at start and on the UI thread in onRestart. For each of the
		// eight groups it scans every fetched row and keeps those whose type and subtype match the
		// group. Groups 0–2 need type "0" with subtype "0", "1" or "2", and groups 3–7 need type
		// "1" to "5". Rows of any other type appear in no group.
		mlist.clear();

		ArrayList<HashMap<String, String>> list = Manager.getProtocol()
				.GetMonth(curyear, curmonth, "lord");
		// A null result only sets the local text.
		sumuplist = Manager.getProtocol().GetMonthSumup(curyear, curmonth);
		String text = "";
		if (sumuplist == null) {
			text = "还没有填写总结";
		}

		// The order of titles fixes the group index used in the switch below and in mlist. count0
		// starts at "0", so empty groups read e.g. "家庭 (0)".
		String[] titles = { "财富指标", "客户指标", "管理指标", "财富", "家庭", "学习", "人脉", "健康" };
		String[] count0 = { "0", "0", "0", "0", "0", "0", "0", "0" };
		int[] count = new int[8];
		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();

		Map<String, Object> curGroupMap;
		int star_num;
		ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
		for (int i = 0; i < titles.length; i++) {
			curGroupMap = new HashMap<String, Object>();
			ArrayList<HashMap<String, String>> mmlist = new ArrayList<HashMap<String, String>>();
			ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
			ArrayList<HashMap<String, String>> submlist = new ArrayList<HashMap<String, String>>();
			if (i < titles.length) {
				if (list != null) {
					for (int k = 0; k < list.size(); k++) {
						String subtype = list.get(k).get("subtype");
						String type = list.get(k).get("type");
						switch (i) {
						case 0:
							if (type.equals("0") && subtype.equals("0")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								// Level "高" maps to star_3, "中" to star_2, and anything else to
								// star_1.
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								// Xing and Note are the keys the adapter binds; noteid travels in
								// the map but is not bound to a view.
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						case 1:
							if (type.equals("0") && subtype.equals("1")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						case 2:
							if (type.equals("0") && subtype.equals("2")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						case 3:
							// From group 3 on, only type is tested and subtype is ignored.
							if (type.equals("1")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						case 4:
							if (type.equals("2")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						case 5:
							if (type.equals("3")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						case 6:
							if (type.equals("4")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						case 7:
							if (type.equals("5")) {
								mmlist.add(list.get(k));
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								String level = list.get(k).get("level");
								star_num = R.drawable.star_1;
								if (level.equals("高"))
									star_num = R.drawable.star_3;
								if (level.equals("中"))
									star_num = R.drawable.star_2;
								curChildMap.put("Xing", star_num);
								curChildMap.put("Note", list.get(k).get("content"));
								curChildMap.put("noteid", list.get(k).get("id"));
								children.add(curChildMap);
								count[i]++;
							}
							break;
						}
					}
				}
			} else {
				star_num = R.drawable.aplan;
				HashMap<String, Object> curChildMap = new HashMap<String, Object>();
				HashMap<String, String> curChild1 = new HashMap<String, String>();
				curChildMap.put("Xing", star_num);
				curChildMap.put("Note", text);
				curChildMap.put("noteid", "");
				children.add(curChildMap);
				curChild1.put("Note", text);
				mmlist.add(curChild1);

			}
			// For example, two matching rows make the title "财富 (2)".
			if (count[i] != 0) {
				count0[i] = String.valueOf(count[i]);
			}
			if (count0[i] != null) {
				curGroupMap.put("title", titles[i] + " (" + count0[i] + ")");
			} else {
				curGroupMap.put("title", titles[i]);
			}
			groupData.add(curGroupMap);
			// mlist and childData are added in the same step so their indices stay aligned with
			// groupData.
			mlist.add(mmlist);
			childData.add(children);
		}

		// Group maps bind "title" to text1; child maps bind "Xing" to Star and "Note" to Note.
		mAdapter = new SimpleExpandableListAdapter(this, groupData,
				R.layout.expandable_group_item, new String[] { "title" },
				new int[] { R.id.text1 }, childData,
				R.layout.expandable_child_item, new String[] { "Xing", "Note" },
				new int[] { R.id.Star, R.id.Note });
	}

	@Override
	public void onRestart() { 
		super.onRestart();
		// Rebuilds synchronously on the UI thread when the user comes back, e.g. from
		// InfoMonthlyTarget, so edits show. Here there is no dialog, and group 0 is not
		// re-expanded.
		updateListview();
		monthList.setAdapter(mAdapter);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "新建月目标").setIcon(
				android.R.drawable.ic_menu_edit);
		menu.add(1, 1, 0, "全部展开").setIcon(R.drawable.ic_menu_down);
		menu.add(1, 2, 0, "全部收缩").setIcon(R.drawable.ic_menu_up);
		// Offers "新建月目标" only for the current year's current and later months: the editor gets
		// the month alone and the target is filed under the current year.
		if(year != c.get(Calendar.YEAR) || month < c.get(Calendar.MONTH) + 1){
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		ExpandableListView monthList = (ExpandableListView) findViewById(R.id.note_month_ExpandableListView);
		int count;
		// mAdapter is null until the worker finishes; the count is then 0, so expand and collapse
		// do nothing.
		if (mAdapter == null) {
			count = 0;
		} else {
			count = mAdapter.getGroupCount();
		}

		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent();
			Bundle bundle1 = new Bundle();
			// Only the month is passed; the year is not.
			bundle1.putString("mondate", curmonth);
			intent.putExtras(bundle1);
			intent.setClass(this, InfoMonthlyTarget.class);
			startActivity(intent);
			break;
		case 1:
			for (int i = 0; i < count; i++) {
				if (!monthList.isGroupExpanded(i))
					monthList.expandGroup(i);
			}
			break;
		case 2:
			for (int i = 0; i < count; i++) {
				if (monthList.isGroupExpanded(i))
					monthList.collapseGroup(i);
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// onDown returns true, so the detector keeps getting the rest of the gesture and can
		// report a fling.
		return mGestureDetector.onTouchEvent(event);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			Log.d("DEBUG", "onSingleTapUp");
			return true;
		}

		@Override
		public void onShowPress(MotionEvent ev) {
			Log.d("DEBUG", "onShowPress");
		}

		@Override
		public void onLongPress(MotionEvent ev) {
			Log.d("DEBUG", "onLongPress");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onDown(MotionEvent ev) {
			Log.d("DEBUG", "onDownd");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			Log.d("DEBUG", "onFling");

			// Any nonzero horizontal velocity pages, with no threshold, and zero pages nothing.
			// The new instance gets the raw month±1 and wraps it in initTitle; finish() keeps just
			// one month screen on the stack.
			if (velocityX > 0) { // 向右滑动：上一个月
				String monstr = String.valueOf(month - 1);
				Intent intent = new Intent(MonthlyTarget.this, MonthlyTarget.class);
				Bundle bundle = new Bundle();
				bundle.putString("date", monstr);
				bundle.putString("year", String.valueOf(year));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
			if (velocityX < 0) { // 向左滑动：下一个月
				String monstr = String.valueOf(month + 1);
				Intent intent = new Intent(MonthlyTarget.this, MonthlyTarget.class);
				Bundle bundle = new Bundle();
				bundle.putString("date", monstr);
				bundle.putString("year", String.valueOf(year));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Log.d("DEBUG", "onDoubleTap");
			return true;
		}
	}

	/**
	 * Passed to new Thread as a Runnable. It builds the data off the UI thread, then sends an
	 * empty message whose arrival is the only signal the Handler needs.
	 */
	class Mythread extends Thread {
		public void run() {
			updateListview();
			Message msg = myHandler.obtainMessage(); // 实例化Message对象
			myHandler.sendMessage(msg);
		}
	}
}
