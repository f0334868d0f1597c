/*
 * Shows one weekly goal record for adding or editing, and saves or deletes it through
 * Manager.getProtocol(). initView reads the intent extras into the shared String fields. A "sweek"
 * extra starts a new record; otherwise the record's stored values are loaded and shown.
 * setOnlistener's pickers and dialogs then rewrite those fields, so initView must run first,
 * because the listeners read isadd and the field values. Attachments take the path FileSelecter,
 * then onActivityResult, then testNetWork, then a background upload in progressDialog that fills
 * the arr_ arrays; the save button merges those arrays into the semicolon-joined strings before
 * calling AddWeekNote or SetWeekNote. A grid menu dialog switches to the app's other screens.
 */
package cn.zenvora.actionblog_per.add;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvora.actionblog_per.ActionUnfinished;
import cn.zenvora.actionblog_per.AnnualTarget;
import cn.zenvora.actionblog_per.Blueprint;
import cn.zenvora.actionblog_per.DownloadFile;
import cn.zenvora.actionblog_per.FileSelecter;
import cn.zenvora.actionblog_per.Manager;
import cn.zenvora.actionblog_per.Material;
import cn.zenvora.actionblog_per.MonthlyTarget;
import cn.zenvora.actionblog_per.MyActivity;
import cn.zenvora.actionblog_per.NoteDay;
import cn.zenvora.actionblog_per.R;
import cn.zenvora.actionblog_per.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InfoWeeklyGoal extends MyActivity {
	/**
	 * Request code passed to startActivityForResult for the file picker; onActivityResult only
	 * acts when this code comes back.
	 */
	private static final int SELECT_FILE = 0;
	private TextView fujian;
	private String id,type,level,parentobjectivestype,authorizeid;
	private String content,downloadurl,originalfilename,filesize,authorizetype;
	
	/**
	 * Names, sizes and download paths from the latest finished upload pass, aligned by index. They
	 * are null until a pass succeeds and are reset to null once save has merged them.
	 */
	private String[] arr_downloadurl,arr_originalfilename,arr_filesize;
	private int[] view = {R.id.weektype,R.id.weeklevel,R.id.weekauthorize,R.id.weektimelimit};	
	private int[] array = {R.array.type,R.array.level,R.array.share,R.array.comdate};	
	/**
	 * The position picked from R.array.comdate indexes this array at the time-limit picker, so
	 * both lists must keep the same seven-day order.
	 */
	private String[] str_limit ={"周一前","周二前","周三前","周四前","周五前","周六前","周日前"};
	/**
	 * Each position here and in menu_name_array matches a case of the switch in initMenu; position
	 * 7 is the exit entry.
	 */
	private int[] menu_image_array = {R.drawable.day,R.drawable.month,R.drawable.year,R.drawable.life,
			R.drawable.unfinishedplan,R.drawable.res,R.drawable.setting,R.drawable.exit};
	private String[] menu_name_array = {"日行动","月目标","年目标","人生蓝图","未完成","资料共享","设置","退出"};
	/**
	 * True for a new record; it selects AddWeekNote over SetWeekNote, makes the type row clickable
	 * and makes the cancel button close the screen instead of deleting.
	 */
	private Boolean isadd;
	private ProgressDialog m_pDialog;
	/**
	 * Local files picked on this screen and not yet saved; every upload pass sends all of them
	 * again.
	 */
	private List<File> filelist = new ArrayList<File>();
	private String ifauthorize,seestate,ofweek,endweek,timelimit,monthlyobjectives_id,subtype;
	public int theme = cn.zenvora.actionblog_per.Manager.theme;
	private String content_new;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weeklygoal);
		
		fujian = (TextView)findViewById(R.id.fujian);
	
		initMenu();
		initView();
		
		// The edit and save listeners are attached only when the user type is "0"; for any other
		// type the rows and buttons get no handlers and the screen only displays.
		if(Manager.getProtocol().getUsertype().equals("0"))
		setOnlistener();
	
	}
	/**
	 * Opens a search bar over the authorize row. The typed text goes to Search, the matches are
	 * offered as a multi-choice list, and the confirmed picks are added to the record's authorized
	 * ids and to the shown names.
	 */
	protected void popupWindow() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.collegetab, null, true);
		final EditText ed = (EditText) menuView.findViewById(R.id.txt_name);		
		Button quick = (Button) menuView.findViewById(R.id.btn_search);
		final PopupWindow popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT, 50, true);
		getResources().getDrawable(R.drawable.background_main);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation((View) findViewById(R.id.weekauthorize), Gravity.CENTER, 0, 0);
		popupWindow.update();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    adapter.add("同事");
	    adapter.add("好友");
	    
	    quick.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			  String note = ed.getText().toString();				
			  ArrayList<HashMap<String, String>> flist= Manager.getProtocol().Search(t, note);
			 
			  // An empty or null result only shows a toast and leaves the popup open for another
			  // search.
			  if(flist==null||flist.size()==0){
				  Toast.makeText(InfoWeeklyGoal.this, R.string.search_result, Toast.LENGTH_SHORT).show();
			  }else{	
				  
			  int length = flist.size();
			  // The three arrays share the index of the search result, so checked[i] always refers
			  // to friend_id[i] and friend_name[i].
			  final   String[]   friend_id   =   new   String[length]; 
			  final   String[]   friend_name   =   new   String[length]; 
	          final   boolean[]	 checked   =   new   boolean[length];
	         
			   for (int i=0; i <length; i++){
					String key = flist.get(i).get("id");
		        	  friend_id[i]=key;
		        	  friend_name[i] =flist.get(i).get("name");
		              checked[i]   =   false; 
		         } 
			 new  AlertDialog.Builder(InfoWeeklyGoal.this).setTitle(R.string.friend).setMultiChoiceItems(friend_name,checked,
                 new DialogInterface.OnMultiChoiceClickListener() {  
                	 public void onClick(DialogInterface dialog,int which,boolean   isChecked){  
                                 checked[which]   =   isChecked;     
                   }  
                 }).setPositiveButton("确定",   
                 new   DialogInterface.OnClickListener()   {  
                           public   void   onClick(DialogInterface   dialog,   int   whichButton)   {  
                           String friends = "";
                           String fname = "";
                 	        for (int i=0;   i   <checked.length;   i++)   {      
                 	               if   (checked[i])
                 	               {  
                 	            	   // Ids are joined with a trailing comma and names with a
                 	            	   // trailing semicolon; picking ids 5 and 7 appends "5,7," to
                 	            	   // authorizeid.
                 	            	   friends = friends+friend_id[i]+",";
                 	            	   fname = fname +friend_name[i]+";";
                 	               }      
                 	         }
                 	        authorizeid = authorizeid+friends;
                 	        friendlist=friendlist+fname;
                 	        // ifauthorize follows authorizeid: it becomes "0" when no id has been
                 	        // collected so far and "3" as soon as one has.
                 	        if(authorizeid.equals(""))
                 	        	ifauthorize="0";
                 	        else ifauthorize="3";
                           View rv = findViewById(R.id.weekauthorize);
                           if(friendlist.equals("")) ((TextView)rv.findViewById(R.id.text1)).setText(R.string.txt_default);
                           else {
                   			TextView tv = (TextView)rv.findViewById(R.id.text1);
                   			tv.setText(friendlist);
                           }
                           popupWindow.dismiss();
                   }  
                 }).setNegativeButton("取消",   
                 new   DialogInterface.OnClickListener()   {  
                           public   void   onClick(DialogInterface   dialog,   int   which)   {  
                   }  
                 }).create().show();  
			  }
		 }});
		
	}
	/**
	 * Builds the custom menu dialog once; onMenuOpened only shows it again.
	 */
	private void initMenu() {
		menuView = View.inflate(this, R.layout.menu_gridview, null);
		menuDialog = new AlertDialog.Builder(this).create();
		menuDialog.setView(menuView);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { // 监听按键
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The menu key closes the dialog; returning false leaves the key event to normal
				// handling.
				if (keyCode == KeyEvent.KEYCODE_MENU)
					dialog.dismiss();
				return false;
			}
		});
		

		menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(super.getMenuAdapter(menu_name_array, menu_image_array));
		/* 监听menu选项 */
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					// Each navigation entry starts its screen and finishes this one, so unsaved
					// input is dropped.
					Intent intent = new Intent(InfoWeeklyGoal.this,NoteDay.class);
					startActivity(intent);
					finish();
				break;
				case 1:
					Intent i1 = new Intent(InfoWeeklyGoal.this,MonthlyTarget.class);
					startActivity(i1);
					finish();
				break;
				case 2:
					Intent i2 = new Intent(InfoWeeklyGoal.this,AnnualTarget.class);
					startActivity(i2);
					finish();
				break;
				case 3:
					Intent i3 = new Intent(InfoWeeklyGoal.this,Blueprint.class);
					startActivity(i3);
					finish();
				break;
				case 4:
					Intent i4 = new Intent(InfoWeeklyGoal.this,ActionUnfinished.class);
					startActivity(i4);
					finish();
				break;
				case 5:
					Intent i5 = new Intent(InfoWeeklyGoal.this,Material.class);
					startActivity(i5);
					finish();
				break;
				case 6:
					Intent i6 = new Intent(InfoWeeklyGoal.this,Setting.class);
					startActivity(i6);
					finish();
				break;
				case 7:
					new AlertDialog.Builder(InfoWeeklyGoal.this)
					.setTitle(R.string.exit_cer)
					.setMessage(R.string.mes)
					.setIcon(R.drawable.tip_sign2)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							// On confirm, restartPackage is called for this app's package through
							// ActivityManager and then this screen finishes.
							ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							am.restartPackage(getPackageName());
							finish();
						}
					})
					.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {}
					})
					.create()
					.show();
				break;
				default:
				break;
				}
			}
		});
	}

	/**
	 * Applies the background drawables and fills the fields from the extras. A null bundle leaves
	 * every field unset and returns.
	 */
	private void initView() {
		int[] v = {R.id.weektitle,R.id.weekcontent,R.id.choose};	
		setStyle(v,new int[]{R.drawable.bg_top02,R.drawable.bg_edit03,R.drawable.bg_day_choose02});
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
			int[] res = {R.id.weekcontent,R.id.weektype,R.id.weektimelimit,R.id.weeklevel,R.id.weekauthorize};
			// A "sweek" extra means a new goal: every field gets its default, and the week it
			// names becomes both ofweek and endweek.
			if(bundle.getString("sweek")!=null){
				isadd = true;
				type="0";
				subtype="0";
				level = "低";
				monthlyobjectives_id="0";
				content="";
				timelimit="周一前";
				downloadurl="";
				originalfilename = "";
				filesize="";
				parentobjectivestype="1";
				ifauthorize="0";
				authorizeid="";
				seestate ="";
				authorizetype="1";
				ofweek = bundle.getString("sweek");
				endweek = ofweek;
				thisuserid = null;
			}else{
				isadd = false;
				// In edit mode the cancel button is relabelled for deleting; its listener in
				// setOnlistener checks isadd to match.
				Button add_save = (Button)findViewById(R.id.btn_cancel);
				add_save.setText("删除");
				 id = bundle.getString("id");
				 type = bundle.getString("type");
				 subtype = bundle.getString("subtype");
				 level = bundle.getString("level");
				 monthlyobjectives_id = bundle.getString("monthlyobjectives_id");
				 content = bundle.getString("content");
				 timelimit= bundle.getString("timelimit");
				 downloadurl= bundle.getString("downloadurl");
				 originalfilename = bundle.getString("originalfilename");
				 filesize= bundle.getString("filesize");
				 parentobjectivestype= bundle.getString("parentobjectivestype");
				 ifauthorize = bundle.getString("ifauthorize");
				 authorizeid = bundle.getString("authorizeid");
				 seestate = bundle.getString("seestate");
				 authorizetype = bundle.getString("authorizetype");
				 endweek  = bundle.getString("endweek");
				 ofweek = null;
				 thisuserid = bundle.getString("uid");
				 // isauthor is false when the logged-in user id equals the record's uid extra, and
				 // true otherwise; the value is later passed to addNews when text is appended.
				 if(Manager.getProtocol().getUserId().equals(thisuserid))	isauthor = false;
				 else isauthor = true;
				 String f = initFriend(thisuserid,authorizeid);
				 // The type row shows a subtype label when type is "0" and a type label otherwise.
				 // For example, type "0" with subtype "2" shows str_subtype[2], and type "1" shows
				 // str_type[1]; both strings must parse as integers.
				 String[] txt = new String[]{content,type.equals("0")?str_subtype[Integer.parseInt(subtype)]:str_type[Integer.parseInt(type)],timelimit,level,f};
				 updateView(res, txt);
				 // Only the first name of the semicolon-joined attachment list is shown, or the
				 // default text when there is none.
				 fujian.setText(originalfilename.equals("")?getResources().getString(R.string.txt_default):originalfilename.split(";")[0]);
			}
			
		}else return;
	}
	private void setOnlistener() {
		// One shared builder serves the level, type and time-limit pickers; each click sets its
		// items and buttons again before create().
		ab = new AlertDialog.Builder(this);
		
		findViewById(R.id.weekappendix).setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Without attachments the long press is left unconsumed and no dialog opens.
				if(originalfilename.equals("")) return false;
				 String []  str_downloadurl = downloadurl.split(";");//用数组返回downloadurl
				 String []  str_originalfilename = originalfilename.split(";");//用数组返回originalfilename
				 String []  str_filesize = filesize.split(";");//用数组返回filesize
				    final String[] originalfilename0 = str_originalfilename;
				    final String[] downloadurl0 = str_downloadurl;
				    final String[] filesize0 = str_filesize;
				 	
				     // The single-choice list starts at chooseItem, and the Delete and Open
				     // buttons both act on that entry.
				     new AlertDialog.Builder(InfoWeeklyGoal.this)
		             .setTitle("选择文件后，点击按钮")
		             .setSingleChoiceItems(str_originalfilename, chooseItem, 
		                 new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  chooseItem=whichButton;
		                	  
		                  }
		             })
		             .setPositiveButton("删除", 
		             new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  // Deleting shifts every later entry down by one in all three arrays
		                	  // and blanks the last slot; the rest are then joined with ";" up to
		                	  // index len-2. For "a;b;c" with chooseItem 1 the arrays become
		                	  // a,c,"" and the result is "a;c".
		                	  if (originalfilename0.length!=1){
		                		  for(int i=0;i<originalfilename0.length;i++){
			                		  if(i==chooseItem){
			                			  int j = i;
			                			  for(;j<originalfilename0.length-1;j++){
			                				  originalfilename0[j] = originalfilename0[j+1];
			                				  downloadurl0[j] = downloadurl0[j+1];
			                				  filesize0[j] = filesize0[j+1];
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
		                		  for(int i=0;i<len-2;i++){
		                			  Soriginalfilename=Soriginalfilename+originalfilename0[i]+";";
		                			  Sdownloadurl=Sdownloadurl+downloadurl0[i]+";";
		                			  Sfilesize=Sfilesize+filesize0[i]+";";
		                		  }
		                		  Soriginalfilename=Soriginalfilename+originalfilename0[len-2];
		                		  Sdownloadurl=Sdownloadurl+downloadurl0[len-2];
		                		  Sfilesize=Sfilesize+filesize0[len-2];
		                		  downloadurl = Sdownloadurl;			                		
				                  originalfilename = Soriginalfilename;
				                  filesize = Sfilesize;
		                	  }else{
		                		  downloadurl = "";
					              originalfilename = "";
					              filesize="";
		                	  }
		                	  
				              fujian.setText(originalfilename.equals("")?getResources().getString(R.string.txt_default):originalfilename);
				              // The list is shorter now, so the selection starts again at the first entry.
				              chooseItem = 0;
		                  }
		             })
		             .setNegativeButton("打开", 
		             new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int which) {
		                	  // The stored entry is appended to DownloadFile.downloadurl. The file
		                	  // is fetched under the name of its original file, and the copy under
		                	  // /sdcard/qznote/MyDownload is then opened once the download call
		                	  // returns.
		                	  String actionurl = DownloadFile.downloadurl+downloadurl0[chooseItem];
		                	  String filename = new File(originalfilename0[chooseItem]).getName();
		                	  DownloadFile.DownLoadFile(actionurl,filename);
		                		 File file = new File("/sdcard/qznote/MyDownload/"+filename);
		                		 InfoWeeklyGoal.this.openFile(file);
		                	
		                  }
		             })
		             .create()
	             .show();
				    return true;
			}
			
		});
		
		findViewById(R.id.weeklevel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				InfoWeeklyGoal.this.ab
					.setItems(R.array.level, new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,int whichButton) {

						TextView tv= (TextView)v.findViewById(R.id.text1);
						String [] txt = getResources().getStringArray(R.array.level);
						tv.setText(txt[whichButton]);
						// The label shown comes from R.array.level, while the stored level comes
						// from str_level at the same index, so the two arrays must stay in the
						// same order.
						level = str_level[whichButton];
						
					}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							dialog.dismiss();
						} 
					}).create().show();
			}
		});	
		// The type can only be chosen for a new record; in edit mode the row keeps its loaded
		// value.
		if(isadd)findViewById(R.id.weektype).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				InfoWeeklyGoal.this.ab
					.setItems(R.array.type, new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,int whichButton) {

						TextView tv= (TextView)v.findViewById(R.id.text1);
						String [] txt = getResources().getStringArray(R.array.type);
						tv.setText(txt[whichButton]);
						// The first three entries are subtypes of type "0" (index 1 gives type "0"
						// and subtype "1"). Later entries map to type index-2 with an empty
						// subtype, so index 4 gives type "2".
						if(whichButton<3) {
							type="0";
							subtype=String.valueOf(whichButton);
						}else 
						{
							type = String.valueOf(whichButton-2);
							subtype="";
						}
					}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							dialog.dismiss();
						}
					}).create().show();
			}
		});	
		
		findViewById(R.id.weektimelimit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				InfoWeeklyGoal.this.ab
					.setItems(R.array.comdate, new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,int whichButton) {

						TextView tv= (TextView)v.findViewById(R.id.text1);
						String [] txt = getResources().getStringArray(R.array.comdate);
						tv.setText(txt[whichButton]);
						timelimit = str_limit[whichButton];
					}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							dialog.dismiss();
						}
					}).create().show();
			}
		});
		
		findViewById(R.id.weekauthorize).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {			
				// The authorize row opens the friend search popup.
				InfoWeeklyGoal.this.popupWindow();
			}
		});
		
		// A normal click picks a new file, and a long press manages the stored ones; the result
		// comes back through onActivityResult.
		findViewById(R.id.weekappendix).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {		
				Intent intent = new Intent();
				intent.setClass(InfoWeeklyGoal.this, FileSelecter.class);
				InfoWeeklyGoal.this.startActivityForResult(intent, SELECT_FILE);
			}
		});
		
		findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				String con = ((TextView)findViewById(R.id.weekcontent)).getText().toString();
				// Before saving, authorizeid gets a leading comma and seestate is padded with "0,"
				// entries. For example, "5,7," becomes ",5,7,", which splits into three parts; an
				// empty seestate then gets two "0," entries and ends as ",1,0,0,".
				if(!authorizeid.equals("")){
					char a = authorizeid.charAt(0);
					if(a!=','){
						authorizeid = ","+authorizeid;
					}
					String[] state = authorizeid.split(",");
					String flag = seestate;
					if(flag.equals("")){
						for(int i = 0;i<state.length-1;i++){
							seestate = seestate+"0,";
						}
						seestate = ",1,"+seestate;
					}else{
						// With an existing seestate, the number of "0," entries added is the id
						// part count minus the seestate part count plus one.
						for(int i = 0;i<state.length-flag.split(",").length+1;i++){
							seestate = seestate+"0,";
						}
					}	
				}
				// Files uploaded on this screen are added after the stored attachments (less those
				// deleted here), and from then on count as stored, so a second save adds them once.
				if(arr_downloadurl!=null){
					// The separator is left out when no stored attachment remains, so the joined
					// strings never start with ";".
					String sep = originalfilename.equals("")?"":";";
					downloadurl = downloadurl+sep+connectStr(arr_downloadurl);
					originalfilename = originalfilename+sep+connectStr(arr_originalfilename);
					filesize = filesize+sep+connectStr(arr_filesize);
					arr_downloadurl = null;
					filelist.clear();
				}
				
				if(isadd){
					content = ((TextView)findViewById(R.id.weekcontent)).getText().toString();
					// A new record with empty content is not sent; a toast asks for the content
					// and the screen stays open.
					boolean empty = TextUtils.isEmpty(content);
					if(! empty){
						boolean result = Manager.getProtocol()
						.AddWeekNote(type,subtype,level,monthlyobjectives_id,content,timelimit,downloadurl,originalfilename,filesize,parentobjectivestype,ifauthorize,
										authorizeid,seestate,authorizetype,endweek,ofweek);	//调用保存新记录的方法	
						if(result){
							Toast.makeText(getApplicationContext(), R.string.save_success_info, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_LONG).show();
						}
						// After a save attempt the screen closes whether the call succeeded or
						// failed, so the toast is the only report.
						finish();
					}else {Toast.makeText(getApplicationContext(),"请输入目标内容！", Toast.LENGTH_SHORT).show();}					
					
				}else{
					// Stored content can only be extended. The text must still start with it, and
					// only the added tail, trimmed and prefixed with addNews(isauthor), is sent as
					// content_new. For stored "Run" and typed "Run 5k", content_new ends in "5k".
					boolean r=con.startsWith(content,0);
					if(r){
						// When nothing was appended, the click returns without saving or closing.
						if(con.substring(content.length()).equals("")) 
							return;
						String news = addNews(isauthor);
						content_new = news + con.substring(content.length()).trim();
						boolean result = Manager.getProtocol()
						.SetWeekNote(id,subtype,level,monthlyobjectives_id,content,timelimit,downloadurl,originalfilename,filesize,parentobjectivestype,ifauthorize, authorizeid,seestate,authorizetype,content_new,endweek);	//调用保存修改记录的方法
						if(result){
							Toast.makeText(getApplicationContext(), R.string.save_success_info, Toast.LENGTH_SHORT).show();
							// In edit mode the screen closes only after a successful save, so a
							// failed save keeps the typed text for a retry.
							finish();
						}else{
							Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_LONG).show();
						}
					}	else {
						Toast.makeText(getApplicationContext(),"此内容只能追加！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
			if(isadd)
				finish();
			else {
				new AlertDialog.Builder(InfoWeeklyGoal.this)
				.setMessage("您确定删除？")
				.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						boolean result = Manager.getProtocol()
							.DelWeekNote(id);
						// After a confirmed delete the screen closes either way; only a failure
						// shows a toast.
						if(!result){
							Toast.makeText(getApplicationContext(), R.string.del_failed_info, Toast.LENGTH_SHORT).show();
						}
						finish();
					}
				})
				.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {}
				})
				.show();
				
				}
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// A single placeholder item is added so the system raises onMenuOpened when the menu key
		// is pressed.
		menu.add("menu");						//做为唤出menu的键
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Shows the custom grid dialog at the bottom of the screen. Returning false keeps the system
	 * options menu from appearing, and the window flags are replaced by keep-screen-on alone.
	 */
	public boolean onMenuOpened(int featureId, Menu menu){//显示menu的方法
		if(menuDialog==null){
			menuDialog = new AlertDialog.Builder(this).setView(menuView).show();
		}else {
			menuDialog.show();
			Window w = menuDialog.getWindow();
			w.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams wl = w.getAttributes();
			wl.flags =WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			w.setAttributes(wl);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,final Intent data){
		// A cancelled picker returns no intent and changes nothing.
		if(data==null){
			return ;
		}
		switch (requestCode){
			case  SELECT_FILE:{
				String file = data.getStringExtra("FILE");
				if(file!=null){
					File ssfile = new File(file);
					// Files accumulate until saved; a file whose upload was declined leaves the list.
					filelist.add(ssfile);
					fujian.setText(ssfile.getName());
					testNetWork();
				}
				break;
			}
		}
	}
	/**
	 * Checks only the Wi-Fi network. When it is connected, the upload starts at once; otherwise
	 * the user is asked first.
	 */
	private void testNetWork(){
	      ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	      if(info.getState() == NetworkInfo.State.CONNECTED){
	    	  progressDialog();
	      }else {
	    	  new AlertDialog.Builder(InfoWeeklyGoal.this)
	  		.setMessage("GPRS方式连接,是否上传")
	  		.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
	  			public void onClick(DialogInterface dialoginterface, int i) {
	  				progressDialog();
	  			}
	  		})
	  		.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
	  			public void onClick(DialogInterface dialoginterface, int i) {
	  				// Declining removes the file just added, which is the last entry of filelist,
	  				// and resets the attachment label.
	  				filelist.remove(filelist.size()-1);
	  				fujian.setText(R.string.txt_default);
	  			}
	  		})
	  		.show();
	    }
	}
	/**
	 * Shows a blocking spinner and uploads on a new thread, so the UI thread is not held by the
	 * network calls.
	 */
	private void progressDialog(){
		m_pDialog = new ProgressDialog(InfoWeeklyGoal.this);
 		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 		m_pDialog.setMessage("文件上传中，请稍后...");
 		m_pDialog.setProgress(100);
 		m_pDialog.setIndeterminate(false);
 		// Not cancelable: save must not read the arrays while the upload still fills them.
 		m_pDialog.setCancelable(false);
 		m_pDialog.show();
 		new Thread(){

			public void run(){
				try{
					String[] size = new String[filelist.size()];
					String[] name = new String[filelist.size()];
					String[] url = new String[filelist.size()];
					// Every upload pass sends all files collected in filelist so far and rebuilds
					// the three arrays, keeping index i aligned across them. They replace the
					// fields only when every upload succeeded.
					for(int i = 0;i<filelist.size();i++){
						String path = filelist.get(i).getPath();
						name[i] = filelist.get(i).getName();
						size[i] = String.valueOf(filelist.get(i).length());
						// UploadFile is called on this worker thread with the local path, and its
						// return value is stored as the download path for that index.
						url[i] = Manager.getProtocol().UploadFile(path);
					}
					arr_filesize = size;
					arr_originalfilename = name;
					arr_downloadurl = url;
				}catch(Exception e){
					e.printStackTrace();
					m_pDialog.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(InfoWeeklyGoal.this, "上传失败!", Toast.LENGTH_SHORT).show();
						}
					});
				}finally{
					 // The dialog is dismissed on success and failure alike, which unblocks the
					 // save button.
					 m_pDialog.dismiss();
				}
			 }
		   }.start();
	}
	
	/**
	 * Opens the file with ACTION_VIEW, using a MIME type guessed from its extension, in a new
	 * task.
	 */
	private void openFile(File f) {
 	     Intent intent = new Intent();
 	     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	     intent.setAction(android.content.Intent.ACTION_VIEW);

 	     String type = getMIMEtype(f);

 	     intent.setDataAndType(Uri.fromFile(f), type);
 	     startActivity(intent);
 	    }

 	    private String getMIMEtype(File f){ 
 	      
 	     String tp = "*";
 	     String fname = f.getName();
 	     
 	     String end=fname.substring(fname.lastIndexOf(".")+1,fname.length()).toLowerCase(); 
 	     if(end.equals("mp3")||end.equals("wav")||end.equals("amr")){ 
 	         tp = "audio"; 
 	     } else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("bmp")){ 
 	    	 tp = "image"; 
 	     } 
 	     return tp+"/*"; 
 	  } 
}
