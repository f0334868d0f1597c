/*
 * Shows one day's planned actions in an expandable list of seven groups and lets the user move
 * between days. onCreate reads the day from the "date" extra or uses today, shows a loading
 * dialog, and builds the list data on Mythread through updateListview; myHandler then binds
 * mAdapter on the main thread. Swipes on the date label restart this screen on the previous or
 * next day, and a long press picks any day. The options menu opens InfoDayaction for a new action
 * and expands or collapses all groups, and a child click opens InfoDayaction with that entry's
 * fields.
 */
package cn.zenvora.actionblog_per;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoDayaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 行动日志 天
 */
public class NoteDay extends MyActivity implements View.OnTouchListener {
	private Date curDate;
	private TextView dateLabel;
	private String dateStr,now;
	private Date nowDate;
	/**
	 * Per group, the raw rows behind each child, kept in the same order as the adapter's child
	 * lists so a click position indexes straight into it.
	 */
	private ArrayList<ArrayList<Hashtable<String, String>>> mlist = new ArrayList<ArrayList<Hashtable<String, String>>>();
	private ArrayList<HashMap<String, String>> motherlist = new ArrayList<HashMap<String, String>>();
	ExpandableListView dayList;
	private SimpleExpandableListAdapter mAdapter;
	/** 界面主题 */
    public int theme=Manager.theme;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_day);
		// Created before initTitle attaches the touch listener to the date label, since onTouch
		// forwards every event to this detector.
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		// 初始化当前日期以及天标题
		initTitle();
		dayList=(ExpandableListView) findViewById(R.id.note_day_ExpandableListView);
		initView();
		// Must be assigned before Mythread starts, because the thread posts to it; runs on the
		// main thread to attach the adapter built in the background and drop the loading dialog
		// shown as id 0.
		myHandler=new Handler(){
			@Override
			public void handleMessage(Message m)
			{
				dayList.setAdapter(mAdapter);
				dayList.setGroupIndicator(null);
				dayList.setDivider(null);
				// Only the first group starts open.
				dayList.expandGroup(0);
				removeDialog(0);
			}
		};
		
		// Dialog 0 is built by onCreateDialog and removed by myHandler once loading finishes.
		showDialog(0);
		new Thread(new Mythread()).start();
		setOnlistener();
	}
	
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case 0:
	        dialog = dialogshow();
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}

	private Dialog dialogshow() {
		ProgressDialog loadingDialog=new ProgressDialog(this);
  	  	loadingDialog.setMessage("\u6570\u636e\u52a0\u8f7d\u4e2d.\u8bf7\u7a0d\u7b49...");
		return loadingDialog;
	}
	
	/**
	 * 初始化界面
	 */
	private void initView()
	{
		View item=LayoutInflater.from(this).inflate(R.layout.expandable_group_item, null);
		LinearLayout ll=(LinearLayout) findViewById(R.id.ll_day_top);
		LinearLayout ll_item=(LinearLayout)item.findViewById(R.id.bg_expandable_item);
		
		// Theme 1 swaps the top bar to the alternate background; any other value keeps the
		// layout's default.
		if(theme==1){
			ll_item.setBackgroundResource(R.drawable.bg_expandable_item02);
			ll.setBackgroundResource(R.drawable.bg_top02);
		}
	}
	/**
	 * 初始化标题
	 */
	private void initTitle() {
		nowDate=new Date();
		// now holds today's date in the same yyyy-MM-dd form as dateStr, so onCreateOptionsMenu
		// can compare the two as strings.
		DateFormat df1=new SimpleDateFormat("yyyy-MM-dd");
		now=df1.format(nowDate);
		Bundle bundle = this.getIntent().getExtras();
		dateStr = null;
		// A "date" extra comes from swipes, long-press picks or other callers; without it the
		// screen shows today.
		if (bundle != null && bundle.keySet().contains("date")) {
			// 已有时间
			dateStr = bundle.getString("date");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			try {
				curDate = df.parse(dateStr);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			curDate = new Date();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			dateStr = df.format(curDate);
		}
		TextView dateLabel=(TextView)findViewById(R.id.note_day_title_date);
		// 显示日期和星期
		final String dayNames[] = new String[] { "\u661f\u671f\u65e5", "\u661f\u671f\u4e00", "\u661f\u671f\u4e8c", "\u661f\u671f\u4e09",
				"\u661f\u671f\u56db", "\u661f\u671f\u4e94", "\u661f\u671f\u516d", };
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
		// dayNames; a Monday gives 2 - 1 = 1.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayOfWeek < 0) {
			dayOfWeek = 0;
		}
		// The day name is appended to the pattern; its characters are not ASCII letters, so
		// SimpleDateFormat prints them literally rather than as fields.
		dateLabel.setText(new SimpleDateFormat("yyyy-MM-dd "
				+ dayNames[dayOfWeek]).format(curDate));
		// Swipes and long presses are detected only on the date label, through onTouch.
		dateLabel.setOnTouchListener(this);
	}

	/**
	 * 设置事件监听
	 */
	private void setOnlistener() {
		dayList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// mlist mirrors the adapter's layout, so group and child positions index the raw
				// row for the clicked entry.
				Hashtable<String, String> map=mlist.get(groupPosition).get(childPosition);
				System.out.print(groupPosition);
				// Group 6 is the last title, which updateListview never fills.
				if (groupPosition!=6) {
				Intent intent=new Intent(NoteDay.this,InfoDayaction.class);
				Bundle bundle = new Bundle();
				// Copies every field of the row into the extras, so InfoDayaction receives the
				// entry as string keys.
				Iterator itr = map.keySet().iterator();
				String key = null;
				while (itr.hasNext()) {
					key = (String) itr.next();
					bundle.putString(key, map.get(key));
				}
				intent.putExtras(bundle);
				NoteDay.this.startActivity(intent);
				}
				return false;
			}
		});

	}

	
	@Override
	public void onRestart() {
		super.onRestart();
		// Reloads synchronously on the UI thread and rebinds, so changes made in screens opened
		// from here appear on return.
		updateListview();
		dayList.setAdapter(mAdapter);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, "\u65b0\u5efa\u65e5\u884c\u52a8").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(1, 1, 0, "\u5168\u90e8\u5c55\u5f00").setIcon(R.drawable.ic_menu_down);
		menu.add(1, 2, 0, "\u5168\u90e8\u6536\u7f29").setIcon(R.drawable.ic_menu_up);
		// Zero-padded yyyy-MM-dd strings sort in date order, so a day before today hides the item
		// for creating a new action.
		if (dateStr.compareTo(now)<0)
		menu.getItem(0).setVisible(false);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int tempgc;
		ExpandableListView dayList=(ExpandableListView)findViewById(R.id.note_day_ExpandableListView);
		// mAdapter is null until the loading thread has built it; expand and collapse then loop
		// zero times.
		if (mAdapter==null) {
			tempgc=0;
		}
		else {
			tempgc=mAdapter.getGroupCount();
		}
		switch (item.getItemId()) {
		case 0:
			Intent intent=new Intent();
			Bundle bd = new Bundle();
			// The new action is created for the shown day, passed as "sdate".
			bd.putString("sdate", dateStr);
			intent.putExtras(bd);
			intent.setClass(NoteDay.this, InfoDayaction.class);
			startActivity(intent);
			
			break;
			
		case 1:
			for (int i=0;i<tempgc;++i)
			{
				if (!dayList.isGroupExpanded(i))
					dayList.expandGroup(i);
			}
			break;
		case 2:
			for (int i=0;i<tempgc;++i)
			{
				if (dayList.isGroupExpanded(i))
					dayList.collapseGroup(i);
			}
			break;
		}
		return false;
	}

	private void updateListview() {
		// Rebuilds mlist and the adapter from scratch each call, from the rows GetDay returns for
		// dateStr.
		mlist.clear();
		ArrayList<Hashtable<String, String>> list=Manager.getProtocol().GetDay(dateStr);
		String[] titles=new String[]{"\u4e8b\u4e1a","\u8d22\u5bcc","\u5bb6\u5ead","\u5b66\u4e60","\u4eba\u8109","\u5065\u5eb7","\u4eca\u65e5\u5fc3\u6001"};
		// The first six groups show a count even when empty, as "(0)"; the last slot is null so
		// its title shows no count.
		String[] count0=new String[]{"0","0","0","0","0","0",null};
		int[] count={0,0,0,0,0,0,0};
		List<Map<String,Object>> groupData=new ArrayList<Map<String,Object>>();
		ArrayList<ArrayList<HashMap<String, Object>>> childData=new ArrayList<ArrayList<HashMap<String,Object>>>();
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> title=new HashMap<String, Object>();
			ArrayList<Hashtable<String, String>> mmlist=new ArrayList<Hashtable<String, String>>();
			ArrayList<HashMap<String, Object>> children=new ArrayList<HashMap<String,Object>>();
			//最后一组(今日心态)不填充数据
			if (i<titles.length-1&&list!=null) {
				for (int k = 0; k < list.size(); k++) {
					String typeid=list.get(k).get("type");//获得当前位置上 主题类别,对应数组下标值
					if (typeid.equals(String.valueOf(i))) {
						count[i]++;
						mmlist.add(list.get(k));
						HashMap<String, Object> curChildMap = new HashMap<String, Object>();
						//截取当前等级
						String level=list.get(k).get("level");//获取计划等级
						int star_num=R.drawable.star_1;//设置默认等级图标
						//判断等级，改变图标
						if (level.equals("\u9ad8")) {
							star_num=R.drawable.star_3;
						}
						if (level.equals("\u4e2d")) {
							star_num=R.drawable.star_2;
						}

						//截取状况
						String ifachieve=list.get(k).get("ifachieve");
						int isfinish=R.drawable.unfinish;
						// Only an ifachieve value of "1" counts as finished.
						if (ifachieve.equals("1")) {
							isfinish=R.drawable.finish;
						}
							
						curChildMap.put("star", star_num);
						curChildMap.put("isFinish", isfinish);
						curChildMap.put("Note", list.get(k).get("proceeding"));
						// An isloop of "0" shows the start and end times; any other value, or a
						// missing one, shows the start and end dates.
						if (list.get(k).get("isloop")!=null&&list.get(k).get("isloop").equals("0")) {
							
							curChildMap.put("Time", list.get(k).get("starttime")+"\u81f3"+list.get(k).get("endtime"));//开始到结束时间
						}else
						{
							curChildMap.put("Time", list.get(k).get("startdate")+"\u81f3"+list.get(k).get("enddate"));
						}
							
						children.add(curChildMap);
					}
				}
			}			
			// For example, three matching rows set count[i] to 3, so the title becomes the group
			// name followed by " (3)".
			if (count[i]!=0) count0[i] =String.valueOf(count[i]);
			if (count0[i]!=null)
			title.put("title", titles[i]+" ("+count0[i]+")");
			else
			title.put("title", titles[i]);
			groupData.add(title);
			mlist.add(mmlist);
			childData.add(children);
		}
		//绑定填充文件
		mAdapter=new SimpleExpandableListAdapter(this, 
				groupData, R.layout.expandable_group_item,
				//group的key值集合
				new String[]{"title"}, 
				//group的key值对应的view值集合
				new int[]{R.id.text1}, 
				childData, 
				//child的布局文件
				R.layout.expandable_child_item, 
				
				new String[]{"star","Note","Time"}, 
				
				new int[]{R.id.Star,R.id.Note,R.id.Time});
	}

	
	/**
	 * 转换时间
	 */
	private String initTime(String time) {
		// Pads the hour and the minute to two digits when they are below ten: "9:5" becomes
		// "09:05", and "12:30" is unchanged.
		String str_time = (Integer.parseInt(time.split(":")[0]) > 9 ? time
				.split(":")[0] : "0" + time.split(":")[0])
				+ ":"
				+ (Integer.parseInt(time.split(":")[1]) > 9 ? time.split(":")[1]
						: "0" + time.split(":")[1]);
		return str_time;
	}

	
	/**
	 * 屏幕手势监听
	 */
	private GestureDetector mGestureDetector = null;
	/**
	 * Forwards every touch on the date label to the detector and returns its result.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		// 用户按下触摸屏、快速移动后松开即触发这个事件
		// 参数解释：
		// e1：第1个ACTION_DOWN MotionEvent
		// e2：最后一个ACTION_MOVE MotionEvent
		// velocityX：X轴上的移动速度，像素/秒
		// velocityY：Y轴上的移动速度，像素/秒
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.d("DEBUG", "onFling");
			// Positive velocityX goes back one calendar day and negative goes forward, so a
			// daylight-saving change neither skips nor repeats a day. The current screen is
			// finished so that days do not pile up on the back stack.
			if (velocityX > 0) {
				// 切换到前一天
				curDate.setDate(curDate.getDate() - 1);
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = df.format(curDate);
				Intent intent = new Intent(NoteDay.this, NoteDay.class);
				Bundle bundle = new Bundle();
				bundle.putString("date", dateStr);
				intent.putExtras(bundle);
				NoteDay.this.startActivity(intent);
				NoteDay.this.finish();
			}
			if (velocityX < 0) {
				// 切换到后一天
				curDate.setDate(curDate.getDate() + 1);
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = df.format(curDate);
				Intent intent = new Intent(NoteDay.this, NoteDay.class);
				Bundle bundle = new Bundle();
				bundle.putString("date", dateStr);
				intent.putExtras(bundle);
				NoteDay.this.startActivity(intent);
				NoteDay.this.finish();
			}

			// Returns true whatever the direction, so a fling with zero horizontal velocity is
			// consumed without changing the day.
			return true;
		}

		// 用户长按触摸屏，由多个MotionEvent ACTION_DOWN触发
		public void onLongPress(MotionEvent e) {
			// Date.getYear counts from 1900 and getMonth from zero, matching the picker's
			// zero-based month, so the dialog opens on curDate.
			Log.d("DEBUG", "onLongPress");
			// 弹出日期选择框，选定日期后切换界面
			new DatePickerDialog(NoteDay.this,
					new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Calendar.getInstance starts from the current moment; only the picked
							// year, month and day matter because just the date is formatted.
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, monthOfYear);
							c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
							String dateStr = df.format(c.getTime());
							Intent intent = new Intent(NoteDay.this,
									NoteDay.class);
							Bundle bundle = new Bundle();
							bundle.putString("date", dateStr);
							intent.putExtras(bundle);
							NoteDay.this.startActivity(intent);
							NoteDay.this.finish();
						}
					}, curDate.getYear() + 1900, curDate.getMonth(), curDate
							.getDate()).show();
		}

		// 用户（轻触触摸屏后）松开，由一个1个MotionEvent ACTION_UP触发
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d("DEBUG", "onSingleTapUp");
			return true;
		}

		// 用户按下触摸屏，并拖动，由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE触发
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		// 用户按下触摸屏，尚未松开或拖动时触发
		public void onShowPress(MotionEvent e) {
			Log.d("DEBUG", "onShowPress");
		}

		// 用户按下触摸屏，由1个MotionEvent ACTION_DOWN触发
		public boolean onDown(MotionEvent e) {
			// onTouch returns this for ACTION_DOWN; true keeps the label receiving the rest of the
			// gesture, which fling and long-press detection need.
			Log.d("DEBUG", "onDownd");
			return true;
		}

		public boolean onDoubleTap(MotionEvent e) {
			Log.d("DEBUG", "onDoubleTap");
			return true;
		}
	}
	private Handler myHandler;
	/**
	 * Loads on a background thread so the loading dialog stays responsive, then sends an empty
	 * message; myHandler does all the view work.
	 */
	class Mythread extends Thread {
		@Override
		public void run() {
			updateListview();
			Message m=myHandler.obtainMessage();
			myHandler.sendMessage(m);
		}
	}
}
