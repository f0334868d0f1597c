/*
 * Shows one year's targets as an expandable list of eight categories, filled in the background
 * behind a progress dialog. onCreate takes the year from the launching intent's "date" extra, or
 * the current year if there is none, then starts Mythread. Mythread builds mAdapter and mlist
 * through updateListview and sends a message; myHandler then attaches the adapter on the main
 * thread and removes the dialog. Tapping a child opens InfoAnnualTarget with that row's raw
 * fields. A horizontal fling on the title reopens this screen for the neighbouring year, as long
 * as it stays within one year of the current year.
 */
package cn.zenvora.actionblog_per;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import cn.zenvora.actionblog_per.add.InfoAnnualTarget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnnualTarget extends MyActivity implements android.view.View.OnTouchListener{
	/**
	 * Captured when the activity is constructed; onCreateOptionsMenu compares the shown year
	 * against this calendar's year.
	 */
	private Calendar c = Calendar.getInstance();
	private int year = c.get(Calendar.YEAR);
	/**
	 * Year as text, used for the title and as the query key in updateListview; if the "date" extra
	 * cannot be parsed, year keeps the current year and this stays unset.
	 */
	private String curyear;
	/**
	 * Assigned on the worker thread by updateListview and again on the main thread in onRestart;
	 * it stays null until the first build finishes.
	 */
	private SimpleExpandableListAdapter mAdapter;	
	/**
	 * Created inside onCreate on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler myHandler;

	ExpandableListView yearList ;
	
	/**
	 * For each group, the raw rows in the same order as that group's adapter children, so a
	 * (group, child) position from a click indexes the full record.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> mlist = new ArrayList<ArrayList<HashMap<String, String>>>();
	private GestureDetector mGestureDetector = null;
	/**
	 * Copied from Manager.theme once per instance; the value 1 selects the alternate backgrounds
	 * in initView.
	 */
	public  int theme =Manager.theme;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_year);
		mGestureDetector = new GestureDetector(this,new MyGestureListener());
		initTitle();
		initView();
		yearList=(ExpandableListView) findViewById(R.id.note_year_ExpandableListView); 

		myHandler = new Handler() {
			public void handleMessage(Message m) {
				yearList.setAdapter(mAdapter);
				yearList.setGroupIndicator(null);
				yearList.setDivider(null);
				// updateListview always builds eight groups, so group 0 exists even when no
				// targets were returned.
				yearList.expandGroup(0); 
				// Dismisses the loading dialog and discards it, so a later showDialog(0) would
				// create a fresh one.
				removeDialog(0);
			}
		};
		// The dialog is shown before the thread starts, so the handler's removeDialog always has
		// something to remove.
		showDialog(0);
		new Thread(new Mythread()).start();	
		setOnlistener();
	}

	@Override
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
		ProgressDialog loadingDialog = new ProgressDialog(AnnualTarget.this);
		loadingDialog.setMessage("数据加载中.请稍等...");
		return loadingDialog;
	}

	/*
	 * 
	 * 根据主题设置背景
	 */
   private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View item = inflater.inflate(R.layout.expandable_group_item, null);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_day_top);
		LinearLayout ll_item = (LinearLayout)item.findViewById(R.id.bg_expandable_item);
		// Any theme other than 1 keeps the backgrounds defined in the layouts.
		if(this.theme == 1){
			ll_item.setBackgroundResource(R.drawable.bg_expandable_item02);
			ll.setBackgroundResource(R.drawable.bg_top02);
		}
		
	}
	/*
	 * 添加监听
	 * 
	 * 
	 */
    private void setOnlistener(){
    	yearList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
    	{
            @Override
            public boolean onChildClick(ExpandableListView     parent,
                                        View v,
                                        int       groupPosition,
                                        int       childPosition,
                                        long      id)
            {                                     
            	//map参数赋给bundle
            	@SuppressWarnings("unchecked")
				HashMap<String, String> map =  mlist.get(groupPosition).get(childPosition);
            	Intent intent = new Intent(AnnualTarget.this, InfoAnnualTarget.class);
				Bundle bundle = new Bundle();
				// Every key of the raw row is copied as a string extra, so InfoAnnualTarget
				// receives the whole record and not just the shown fields.
				Iterator<String> itr = map.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					bundle.putString(key, map.get(key));
				}
 
               intent.putExtras(bundle);
  		
 			   startActivity(intent);
             // Returning false reports the click as not consumed.
             return false;
            };
    	});
    }
	private void initTitle() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				// The extra is expected to hold the year digits; a parse failure is only printed,
				// and year keeps its default.
				year= Integer.parseInt(bundle.getString("date"));
				curyear=String.valueOf(year);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			curyear=String.valueOf(year);
		}
		TextView note_year_title_date = (TextView) findViewById(R.id.note_year_title_date);
		note_year_title_date.setText("我的"+curyear+"年目标");
		// Touches on the title go to the gesture detector, which is how a fling switches years.
		note_year_title_date.setOnTouchListener(this);
	}
	@Override
	public void onRestart(){
		
		super.onRestart();
			// Rebuilds the list on the main thread when the user comes back from another screen,
			// so targets added or edited there show up; the new adapter resets expanded groups.
			updateListview();
			yearList.setAdapter(mAdapter);
			Log.v("restart");
		}
	/****************************************************************************************
	 * 菜单加载
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "新建年目标").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(1, 1, 0, "全部展开").setIcon(R.drawable.ic_menu_down);
		menu.add(1, 2, 0, "全部收缩").setIcon(R.drawable.ic_menu_up);
		
		
		// Creating a new target is offered only while viewing the calendar year captured in c.
		if(year!=c.get(Calendar.YEAR)){
			menu.getItem(0).setVisible(false);
		}
		
		return true;
	}
	/* 菜单事件 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		@SuppressWarnings("static-access")
		ExpandableListView yearList=(ExpandableListView) findViewById(R.id.note_year_ExpandableListView);  
		int groupCount;
		// mAdapter is still null until the worker thread finishes; a count of 0 turns expand-all
		// and collapse-all into no-ops.
		if(mAdapter == null){
			groupCount = 0;
		}else{
			groupCount = mAdapter.getGroupCount();
		}
		
		Log.v(String.valueOf(groupCount));
		switch (item.getItemId()) {

		case 0:
			// Opens InfoAnnualTarget without extras, unlike a child click, which passes an
			// existing row.
			Intent intent = new Intent();
			intent.setClass(this, cn.zenvora.actionblog_per.add.InfoAnnualTarget.class);
			startActivity(intent);
			break;
		
		case 1:
		for(int i =0;i<groupCount;i++){

			if (!yearList.isGroupExpanded(i))
				yearList.expandGroup(i);
		}
			break;
		case 2:
			for(int i =0;i<groupCount;i++){

				if (yearList.isGroupExpanded(i)){
					yearList.collapseGroup(i);
				}
			}
			break;
		}
		return false;
	}
	
	/**
	 * Fetches this year's rows for "lord" and sorts them into eight groups. Rows of type "0" are
	 * split by subtype "0", "1" and "2" into the first three groups, and types "1" to "5" fill
	 * groups 3 to 7. Each row matches at most one group, and a row matching none is not shown.
	 * Level "高" gives star_3, "中" gives star_2, and anything else gives star_1.
	 */
	private void updateListview() {
		// Cleared first so a rebuild in onRestart doesn't append a second set of groups; mlist
		// must stay index-aligned with childData.
		mlist.clear();
		// 获得目标内容！
		ArrayList<HashMap<String, String>> list =Manager.getProtocol().GetYear(curyear, "lord");
		// 分类显示

		String[] titles = { "财富指标", "客户指标", "管理指标", "财富", "家庭", "学习", "人脉", "健康", };
		// Per-group tallies appended to the titles, e.g. three rows of type "2" make group 4 read
		// "家庭 (3)".
		int[] count = new int[titles.length];

		/* 构建一级条目形式的列表数据 */
		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
		/* 构建二级条目的列表数据 */
		ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
		Map<String, Object> title;
		ArrayList<HashMap<String, Object>> children;

		HashMap<String, Object> curChildMap;
		for (int i = 0; i < titles.length; i++) {
			// 构建形如{(title,hello),(title,name),...}这样的
			title = new HashMap<String, Object>();
			// 所有条目的组成部分
			ArrayList<HashMap<String, String>> mmlist = new ArrayList<HashMap<String, String>>();
			children = new ArrayList<HashMap<String, Object>>();
			// A null result still produces all eight groups, each empty and titled with "(0)".
			if (list != null) {
				for (int j = 0; j < list.size(); j++) {
					String type = list.get(j).get("type");
					String subtype = list.get(j).get("subtype");
					switch (i) {
					case 0:
						if (type.equals("0") && subtype.equals("0")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							// Default is one star; the two checks below raise it, e.g. level "中"
							// ends as star_2.
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;

					case 1:
						if (type.equals("0") && subtype.equals("1")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;

					case 2:
						if (type.equals("0") && subtype.equals("2")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;

					case 3:
						if (type.equals("1")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;
					case 4:
						if (type.equals("2")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;
					case 5:
						if (type.equals("3")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;
					case 6:
						if (type.equals("4")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;
					case 7:
						if (type.equals("5")) {
							mmlist.add(list.get(j));
							curChildMap = new HashMap<String, Object>();
							String level = list.get(j).get("level");
							int star_num;
							star_num = R.drawable.star_1;
							if (level.equals("高")) {
								star_num = R.drawable.star_3;
							}
							if (level.equals("中")) {
								star_num = R.drawable.star_2;
							}
							curChildMap.put("Star", star_num);
							curChildMap.put("Note", list.get(j).get("content"));
							curChildMap.put("noteid", list.get(j).get("id"));
							children.add(curChildMap);
							count[i]++;
						}
						break;
					}
				}
			}
			title.put("title", titles[i] + " (" + String.valueOf(count[i]) + ")");
			groupData.add(title);
			// mlist and childData get an entry for every group, even an empty one, so positions
			// match across both.
			mlist.add(mmlist);
			// save children data
			childData.add(children);
		}
		// Group maps bind "title" to text1; child maps bind "Star" to the Star view and "Note" to
		// the Note view, while "noteid" is stored but not bound.
		mAdapter = new SimpleExpandableListAdapter(this, groupData,
				R.layout.expandable_group_item, new String[] { "title" },
				new int[] { R.id.text1 }, childData,
				R.layout.expandable_child_item, new String[] { "Star", "Note", },
				new int[] { R.id.Star, R.id.Note,});
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result is returned as "consumed", so its onDown returning true keeps the
		// rest of the gesture coming to this listener.
		return mGestureDetector.onTouchEvent(event);
	}
	/**
	 * Every callback that reports a result returns true; only onFling acts, and onDown returning
	 * true is what lets a fling be recognised at all.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onSingleTapUp(MotionEvent ev) {
			return true;
		}
		public void onShowPress(MotionEvent ev) {
		}
		public void onLongPress(MotionEvent ev) {
		}
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}
		public boolean onDown(MotionEvent ev) {
			return true;
		}
		/**
		 * A rightward fling (positive velocityX) goes to the previous year and a leftward one to
		 * the next. With current year Y and shown year Y, a right fling targets Y-1: Y-(Y-1)=1<2,
		 * so it opens. From Y-1, another right fling targets Y-2, where the difference is 2, so it
		 * is ignored. finish() keeps only one year screen on the stack.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int cyear = Calendar.getInstance().get(Calendar.YEAR);
			if (velocityX > 0) {
				String year = String.valueOf((AnnualTarget.this.year -  1));
				if (cyear-Integer.parseInt(year) < 2) {
					Intent intent = new Intent(AnnualTarget.this,AnnualTarget.class);
					Bundle bundle = new Bundle();
					bundle.putString("date",year);
					intent.putExtras(bundle);
					AnnualTarget.this.startActivity(intent);
					AnnualTarget.this.finish();
				}
			}
			if (velocityX <0) {
				String year = String.valueOf((AnnualTarget.this.year+1));
				if (Integer.parseInt(year)-cyear< 2) {
					Intent intent = new Intent(AnnualTarget.this,AnnualTarget.class);
					Bundle bundle = new Bundle();
					bundle.putString("date",year);
					intent.putExtras(bundle);
					AnnualTarget.this.startActivity(intent);
					AnnualTarget.this.finish();
				}
			}
			
			return true;
		}
		public boolean onDoubleTap(MotionEvent event) {
			return true;
		}
	}
	/**
	 * Runs the slow fetch off the main thread; the message is sent only after mAdapter is
	 * assigned, so the handler never attaches a stale or null adapter.
	 */
	class Mythread extends Thread{
		public void run(){
			updateListview();
			Message msg = myHandler.obtainMessage();
			myHandler.sendMessage(msg);
		}
	}
	
}
