/*
 * Shows one week's goal records in an expandable list of eight fixed categories, and lets the user
 * open a record, add a goal, expand or collapse groups, or swipe between weeks. onCreate takes the
 * week number from the launching intent or from today, shows a progress dialog, and runs
 * updateListview on a worker thread. That thread builds mAdapter and the parallel mlist, then
 * messages myHandler, which installs the adapter on the UI thread and removes the dialog. mlist
 * and the adapter's child data keep the same group and child order, so a child click can find its
 * raw record by position. Swiping on the week title restarts this same screen for the neighbouring
 * week.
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

import cn.zenvora.actionblog_per.add.InfoWeeklyGoal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as the touch listener only on the week title label, so swipe gestures are read from
 * that label alone.
 */
public class WeeklyGoal extends MyActivity implements View.OnTouchListener {
	
	private Date curDate;
    private String weekStr;
    private String curweek;
    private String yearStr; 
    /**
     * Filled by GetWeekSumup in updateListview; only whether it is null is used there, to pick the
     * summary text.
     */
    private ArrayList<HashMap<String, String>> sumuplist=new ArrayList<HashMap<String, String>>();
    
    ExpandableListView weekList;
    private SimpleExpandableListAdapter mAdapter; 
    /**
     * One inner list per group, holding the raw record maps in the same order as the adapter's
     * children, so mlist.get(group).get(child) is the record behind a tapped row; it is cleared
     * and rebuilt on every updateListview call.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> mlist=new ArrayList<ArrayList<HashMap<String, String>>>();
    /**
     * Created in onCreate on the main thread, so its handleMessage runs on the UI thread even
     * though the message is sent from the loader thread.
     */
    private Handler myHandler;
    private ArrayList<HashMap<String, String>> list ;
    
    /**
     * Read once when the activity object is constructed, so a later change to Manager.theme only
     * affects instances created afterwards.
     */
    private int theme=Manager.theme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
	    	
		// requestWindowFeature has to come before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			        
        setContentView(R.layout.note_week);
        
        // Field initializers run at construction, before onCreate, so the null initializer of
        // mGestureDetector further down does not overwrite this assignment.
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
	    
        // Sets yearStr, curweek and weekStr, which updateListview and the options menu read, so it
        // has to run before the loader thread starts.
        initTitle();        
	    
	    weekList = (ExpandableListView) findViewById(R.id.note_week_ExpandableListView);
	    initView(); 
	    
	    myHandler = new Handler(){
	    	public void handleMessage(Message m){
	    		// Runs only after updateListview has finished on the worker thread, so mAdapter is
	    		// complete here; the message hand-off also makes the worker's writes visible to
	    		// the UI thread.
	    		weekList.setAdapter(mAdapter);
	    		weekList.setGroupIndicator(null);	    		
	    		weekList.setDivider(null);
	    		// Group 0 exists whenever this runs, because updateListview builds eight groups
	    		// even when no record matches.
	    		weekList.expandGroup(0);
	    		removeDialog(0);
	    	}
	    };
	    
	    // Dialog 0 comes from onCreateDialog and stays up until the handler calls removeDialog(0).
	    showDialog(0);         
        new Thread(new Mythread()).start();  
        
        setOnlistener();
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
	    switch (id) {
	        case 0:
	              dialog = dialogshow();
	              break;
	    }
	    return dialog;
	}
	
	private Dialog dialogshow(){
		ProgressDialog loadingDialog=new ProgressDialog(this);
		loadingDialog.setMessage("数据加载中.请稍等...");
		return loadingDialog;
	}
    
    private void initView(){
    	View item=LayoutInflater.from(this).inflate(R.layout.expandable_group_item, null);
    	LinearLayout ll=(LinearLayout)findViewById(R.id.ll_day_top);
    	LinearLayout ll_item=(LinearLayout)item.findViewById(R.id.bg_expandable_item);
    	// With theme 1 the top bar and the group-row view get the alternate backgrounds; otherwise
    	// the layout defaults stay.
    	if(theme==1){
			ll_item.setBackgroundResource(R.drawable.bg_expandable_item02);			
			ll.setBackgroundResource(R.drawable.bg_top02);
		}
    }
    
    //初始化标题的属性
    private void initTitle(){
    	// yearStr and curweek always come from today's date; only the displayed week can come from
    	// the intent. Example: opened with "date" set to "12" during week 20, weekStr is "12" and
    	// curweek is "20".
    	Calendar c=Calendar.getInstance();
    	yearStr = String.valueOf(c.get(Calendar.YEAR));
    	curweek = String.valueOf(c.get(Calendar.WEEK_OF_YEAR));
    	
    	//设置显示周次
    	Bundle bundle=this.getIntent().getExtras();
        // The "date" extra is the one onFling puts in when this screen restarts itself for a
        // neighbouring week.
        if((bundle!=null)&&(bundle.keySet().contains("date")))
            weekStr = bundle.getString("date");//通过getString()方法获取Bundle对象中的字符串
        else
        	weekStr = String.valueOf(c.get(Calendar.WEEK_OF_YEAR));    	
        TextView dateLabel = (TextView)findViewById(R.id.note_week_title_date);
        // The title label doubles as the swipe area, since the touch listener below is attached to
        // it.
        dateLabel.setText("第" + weekStr +"周目标");    
        
        //获取日期Label容器，并为期添加监听器
        dateLabel.setOnTouchListener(this);
    }
    
    //事件监听
    private void setOnlistener(){
    	weekList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
    		@Override    		
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	    		// The same positions index the adapter's children and mlist, so this is the raw
	    		// record of the tapped row, with keys such as id, content, level, type and
	    		// subtype.
	    		HashMap<String, String> map=mlist.get(groupPosition).get(childPosition);
	    		
				System.out.print(groupPosition);
	    		
	     		Intent intent=new Intent(WeeklyGoal.this,InfoWeeklyGoal.class);	    		
	     		
	     		Bundle bundle=new Bundle();
				// Every key of the record is copied as a string extra, so InfoWeeklyGoal receives
				// the whole record rather than only its id.
				for(Iterator<String> itr=map.keySet().iterator();itr.hasNext();)
				{
					String key=itr.next();
		    		bundle.putString(key, map.get(key));

				}				
				intent.putExtras(bundle);
				startActivity(intent);
	     		// Returning false leaves the click unconsumed by this listener.
	     		return false;
	    	}
	    });
    }
    
    /**
     * Passed as a Runnable to a new Thread in onCreate; run does the blocking load off the UI
     * thread and then signals myHandler.
     */
    class Mythread extends Thread{
    	
    	@Override
    	public void run(){    		
    		updateListview();
    		// An empty message is enough, since the handler reads mAdapter and not the message
    		// contents.
    		Message msg=myHandler.obtainMessage();    		
    		myHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Builds group and child data for the eight categories from the week's records and creates a
     * new adapter. It does not touch the view, so each caller installs mAdapter itself, as the
     * handler and onRestart do.
     */
    private void updateListview()
    {	
    	// Clearing first keeps mlist aligned with the new adapter when onRestart reloads.
    	mlist.clear();
    	// This local list shadows the field of the same name; records are fetched for yearStr and
    	// weekStr with the "lord" argument.
    	ArrayList<HashMap<String, String>> list = Manager.getProtocol().GetWeek(yearStr,weekStr,"lord");
    	sumuplist=Manager.getProtocol().GetWeekSumup(yearStr,weekStr);
    	String text = "";
    	if(sumuplist==null){
    		text="没有填写总结";
    	}
    	String[] titles=new String[8];
    	
    	// Group order is fixed: indexes 0 to 2 take type "0" with subtype "0", "1" and "2";
    	// indexes 3 to 7 take type "1" to "5" whatever the subtype.
    	titles[0]="财富指标";
		titles[1]="客户指标";
		titles[2]="管理指标";		
		titles[3]="财富";
		titles[4]="家庭";			
		titles[5]="学习";			
		titles[6]="人脉";		
		titles[7]="健康";   
		
    	// Each title shows count0, which starts at "0" per group and is replaced by the real count
    	// when it is nonzero, so an empty group reads for example "健康 (0)" and one with three
    	// records "健康 (3)".
    	String[] count0={"0","0","0","0","0","0","0","0"};
    	int[]count=new int[8];		    	
    	
        // list of items 
        List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
        
        ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
        
        //遍历0~7
        for (int i = 0; i < titles.length; i++){
        	//一级标题
            Map<String, Object> title = new HashMap<String, Object>();
            
            ArrayList<HashMap<String, String>> mmlist = new ArrayList<HashMap<String, String>>();           
                     
            ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
            
            ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
            
            if(i<titles.length){
            		if(list!=null){
		            	// Each group rescans the whole record list. The cases are disjoint, so no
		            	// record shows in two groups, and a record whose type and subtype match no
		            	// case, such as type "0" with subtype "3", shows in none. A null list
		            	// gives eight empty groups.
		            	for (int k=0;k<list.size();k++){	            		
		            		String subtype=list.get(k).get("subtype");
		            		String type=list.get(k).get("type");
		            		switch (i)
		            		{
		            		    case 0:
		            		    	if(type.equals("0")&&subtype.equals("0")){		            		    		
		            		    		mmlist.add(list.get(k));
		            		    		 
		            		    		HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		// Star icon from the level: "高" gives star_3, "中" gives
						          		// star_2, any other value keeps star_1.
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;

						          		// Star and Note feed the child row views through the
						          		// adapter; noteid is stored but bound to no view.
						          		curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content"));
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		// After the scan, count[i] equals the number of children
						          		// added to group i.
						          		count[i]++;
		            		    	}
						           	break;
		            		    case 1:
			            			if(type.equals("0")&&subtype.equals("1")){
			            				mmlist.add(list.get(k));
			            				
				            			HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;
						                
						                curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content"));
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		count[i]++;
			            			}
			            			break;
			            			
		            		    case 2:
			            			if(type.equals("0")&&subtype.equals("2")){
			            				mmlist.add(list.get(k));
			            				
				            			HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;

						                curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content"));
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		count[i]++;
			            			}
			            			break;			            			
			            			
		            		    case 3:
		            		    	if(type.equals("1")){		            		    		
		            		    		mmlist.add(list.get(k));
		            		    		 
		            		    		HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;

						          		curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content"));
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		count[i]++;
		            		    	}			            				            				
						           	break;
		            		    case 4:
		            		    	if(type.equals("2")){		            		    		
		            		    		mmlist.add(list.get(k));
		            		    		 
		            		    		HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;

						          		curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content")); 
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		count[i]++;
		            		    	}			            				            				
						           	break;
		            		    case 5:
			            			if(type.equals("3")){
			            				mmlist.add(list.get(k));
			            				
				            			HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;

						                curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content"));
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		count[i]++;
			            			}
			            			break;
		            		    case 6:
			            			if(type.equals("4")){
			            				mmlist.add(list.get(k));
			            				
				            			HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;

						                curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content"));
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		count[i]++;						          		
			            			}
			            			break;
		            		    case 7:
			            			if(type.equals("5")){
			            				mmlist.add(list.get(k));
			            				
				            			HashMap<String, Object> curChildMap = new HashMap<String, Object>();		            		    		
						        		String level = list.get(k).get("level");
						        		
						          		int star_num = R.drawable.star_1;
						        		
						                if (level.equals("高"))
						                	star_num=R.drawable.star_3;
						                if (level.equals("中"))
						                	star_num=R.drawable.star_2;

						                curChildMap.put("Star",star_num);
						          		curChildMap.put("Note", list.get(k).get("content"));
						          		curChildMap.put("noteid", list.get(k).get("id"));
						          		children.add(curChildMap);
						          		count[i]++;
			            			}
			            			break;
		            		}
		            	}
            		}
            }else{
            	//添加总结内容
        		int star_num=R.drawable.aplan;
        		HashMap<String, Object> curChildMap = new HashMap<String, Object>();
   		    		
              	HashMap<String, String> curChild1 = new HashMap<String, String>();
              	curChildMap.put("Star",star_num);
        		curChildMap.put("Note", text);
        		curChildMap.put("noteid", "");
        		
        		children.add(curChildMap);            		
        		
        		curChild1.put("Note", text);
        		mmlist.add(curChild1);
            }
            
            if(count[i]!=0)
        		count0[i]=String.valueOf(count[i]);
            
        	if(count0[i]!=null)
        		title.put("title", titles[i]+" ("+count0[i]+")");
        	else
        		title.put("title", titles[i]);
            
            groupData.add(title);
            // The three lists grow together, so index i of groupData, childData and mlist
            // describes the same category.
            mlist.add(mmlist);
            
            childData.add(children);
        }
        
        // Group rows bind "title" to R.id.text1; child rows bind "Star", a drawable id, to
        // R.id.Star and "Note" to R.id.Note.
        mAdapter = new SimpleExpandableListAdapter(
                this,
                groupData,
                R.layout.expandable_group_item, 
                new String[] { "title"},
                new int[] { R.id.text1}, 
                childData,
                R.layout.expandable_child_item, 
                new String[] { "Star","Note"},
                new int[] { R.id.Star,R.id.Note}
        );
    }
    
    /**
     * On return from another screen, such as InfoWeeklyGoal, the list is reloaded synchronously on
     * the UI thread, without the progress dialog, and the new adapter is installed.
     */
    @Override
    public void onRestart(){
    	super.onRestart();
    	updateListview();
    	weekList.setAdapter(mAdapter);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item 0 is hidden for past weeks. The check below treats a shorter string as an earlier
		// week, which matches numeric order for unpadded numbers. With curweek "12", weekStr "9"
		// hides it by length and "10" hides it by string compare; with curweek "9", weekStr "12"
		// keeps it. Only week numbers are compared, and curweek comes from today.
		menu.add(0, 0, 0, "新建周目标").setIcon(android.R.drawable.ic_menu_edit);		
		menu.add(1, 1, 0, "全部展开").setIcon(R.drawable.ic_menu_down);
		menu.add(1, 2, 0, "全部收缩").setIcon(R.drawable.ic_menu_up);
		
		// 周次按数值比较：位数少的周次更早
		if(weekStr.length()<curweek.length()
				||(weekStr.length()==curweek.length()&&weekStr.compareTo(curweek)<0))
			menu.getItem(0).setVisible(false);
		
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		 
		// Looks up the same list view that the weekList field already holds.
		ExpandableListView weekList = (ExpandableListView) findViewById(R.id.note_week_ExpandableListView); 
        //通过父组件的数量来展开子组件
        int count;
		// mAdapter stays null until the loader has built it, so expand and collapse chosen before
		// then loop zero times; once loaded, count is 8.
		if (mAdapter == null)
        	count = 0;
        else
        	count = mAdapter.getGroupCount();  
        
		switch (item.getItemId()) {
		case 0:
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			// Only the week number goes out, under "sweek", unlike a row click, which passes the
			// record's own keys.
			bundle.putString("sweek", weekStr);
			intent.putExtras(bundle);
			intent.setClass(this, InfoWeeklyGoal.class);
			startActivity(intent);
	      break;
		case 1 :
			for(int i=0;i<count;i++)
			if (!weekList.isGroupExpanded(i))
				weekList.expandGroup(i);
	      break;
		case 2 :
			for(int i=0;i<count;i++)
			if (weekList.isGroupExpanded(i))
				weekList.collapseGroup(i);
	      break;			      
		}
		
		// Returns false even after an item has been handled.
		return false;
	}
    
    //定义手势对象
    private GestureDetector mGestureDetector = null; 
	 
	//当用于滑屏切换不同界面时	    
    public boolean onTouch(View v, MotionEvent event)
    {
     // The detector's result decides whether the label consumes the event; because onDown returns
     // true, the down is consumed and the rest of the gesture keeps arriving, which is what lets
     // onFling fire.
     return mGestureDetector.onTouchEvent(event);
    }
	    
	//选项卡触摸事件类
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    	//手指按下触发事件  
    	@Override  
    	public boolean onDown(MotionEvent ev){
    		// Must keep returning true; with false the label would not receive the later events of
    		// the gesture and onFling would never run.
    		Log.d("DEBUG", "onDownd");
    		return true;
        }
    	//手指移动触摸事件  
        @Override  
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
         	// Scrolls are reported as handled and do nothing else.
         	return true;
    	}
    	
        //手指从按下的事件（未松开之前）  
        @Override  
    	public void onShowPress(MotionEvent ev){  
        	Log.d("DEBUG", "onShowPress");
    	}
    	
        //隔时间长的轻敲屏幕，如果两次间隔太短，也会执行onDoubleTap  
        @Override  
    	public boolean onSingleTapUp(MotionEvent ev){  
        	Log.d("DEBUG", "onSingleTapUp");
    		return true;
        } 
       
        //连续点两下触屏  
        @Override  
    	public boolean onDoubleTap(MotionEvent event){  
        	Log.d("DEBUG", "onDoubleTap");
    		return true;
        } 
    	
        //长点触摸,在调用过程中不能移动  
        @Override  
    	public void onLongPress(MotionEvent ev){  
        	Log.d("DEBUG", "onLongPress"); 
        }
    	
        //拖动形成的滑屏  
        @Override  
    	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {  
        	Log.d("DEBUG", "onFling"); 
        	// A positive velocityX, finger moving right, goes to the previous week, and a negative
        	// one to the next week; zero does nothing.
        	if( velocityX > 0)
        	{//当是向右滑动的时候

        		// weekStr has to parse as an integer; a non-numeric "date" extra would throw
        		// NumberFormatException here.
        		int week = Integer.parseInt(weekStr);
        		week--;
        		
        		// Lower bound: from week 1 the result 0 fails this check, so no restart happens.
        		if(week>0)
        		{        
        		
        			String date = String.valueOf(week);        		
        			//实现Intent信息传递        
        			Intent intent = new Intent(WeeklyGoal.this, WeeklyGoal.class);    
        		
        			Bundle bundle=new Bundle();//通过Bundle保存信息        
        			bundle.putString("date", date);       
        			intent.putExtras(bundle);//把bundle保存到intent，作为intent的内容    
        		
        			// Starts a new instance for the new week and finishes this one, so only one
        			// week screen stays on the back stack. Only the week is passed; initTitle
        			// takes the year from today again.
        			startActivity(intent);  
        			finish();  
        		}
        	}
        	
        	if( velocityX < 0)
        	{
        		int week = Integer.parseInt(weekStr);
        		week++;

        		// Upper bound: weeks up to 53 can be reached; from week 53 the result 54 fails
        		// this check.
        		if(week<54)
        		{            		
            		String date = String.valueOf(week);            		
            		Intent intent = new Intent(WeeklyGoal.this, WeeklyGoal.class);            		
            		Bundle bundle=new Bundle();//通过Bundle保存信息       
            		bundle.putString("date", date);           
            		intent.putExtras(bundle);            		
            		startActivity(intent);          		
            		finish(); 
        		}
        	}
	
        	// The fling is reported as consumed whether or not the week changed.
        	return true;
        }
    }
}
