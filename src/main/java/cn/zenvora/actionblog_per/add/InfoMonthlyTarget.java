/*
 * Shows one monthly target so the user can create it, or view it and append to it, and saves it
 * through the protocol object from Manager.getProtocol(). onCreate builds the menu dialog, then
 * initView fills the string fields from the intent extras (a "mondate" extra means a new target),
 * and setOnlistener wires the editors only when the user type is "0". The pickers, the friend
 * search and the attachment actions all change these shared fields, and save sends them all at
 * once. An attachment pick goes from FileSelecter to onActivityResult, then testNetWork, then a
 * background upload into the arr_ arrays, which save merges into the ";"-joined lists.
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
import cn.zenvora.actionblog_per.WeeklyGoal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fields hold the target as the strings the protocol calls take; downloadurl, originalfilename
 * and filesize are parallel ";"-joined lists in which index i of each belongs to the same file.
 */
public class InfoMonthlyTarget extends MyActivity{

	private String id;//月目标id
	private String level;//目标水平
	private String yearlyobjectives_id;//指向年目标
	private String content;//目标内容
	private String method;//实现方法
	private String downloadurl;//下载地址
	private String originalfilename;//原文件名
	private String filesize;//文件大小
	private String startdate;//目标时限开始日期
	private String enddate;//目标时限结束日期
	private String type;//问题类型
	private String subtype;//子问题类型	
	private String ifauthorize;//权限设置
	private String authorizeid;//授权给谁
	/**
	 * Comma-separated view states with one entry per authorized id, filled with "0," entries at
	 * save time.
	 */
	private String seestate;
	private String authorizetype;
	/**
	 * Holds the "mondate" extra for a new target and is null when an existing one is viewed.
	 */
	private String ofmonth;
	private String endmonth;
	/**
	 * Text the user appended to the stored content, prefixed by addNews, and sent only by
	 * SetMonNote.
	 */
	private String content_new;
	private String method_new;
	/**
	 * Filled by the upload thread; a non-null value means uploaded files still wait to be merged
	 * at save.
	 */
	private String[] arr_downloadurl;
	private String[] arr_originalfilename;
	private String[] arr_filesize;
	/**
	 * True for a new target, false when an existing one is shown; it picks add or update on save
	 * and finish or delete on cancel.
	 */
	private Boolean isadd;
	private TextView fujian;//上传附件
	
	public int theme = Manager.theme;	
	/**
	 * Stored values for the time limit; index 0 is the default for new targets, and the time-limit
	 * picker maps its choice index into this array.
	 */
	private String[] str_limit = new String[]{"上旬","中旬","下旬"};
	/**
	 * Request code matched in onActivityResult for the FileSelecter result.
	 */
	private static final int SELECT_FILE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findViewById, and fujian must be found before initView
		// writes the first attachment name into it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monthlytarget);
		fujian=(TextView) findViewById(R.id.fujian);//上传附件
		initMenu();
		initView();
		//根据权限，显示编辑内容
		if(Manager.getProtocol().getUsertype().equals("0")){
			// Only for this user type do the pickers, attachment actions and buttons get
			// listeners; for any other type the screen shows the data but nothing reacts to taps.
			setOnlistener();
		}
	}

	/**
	 * 弹出快捷方式搜索窗口
	 */
	protected void popupWindow() {
	 	// Builds a search bar over the authorize row; each search lists the matches in a
	 	// multi-choice dialog, and confirming adds the chosen ids to authorizeid and the chosen
	 	// names to friendlist.
	 	LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
        ViewGroup menu =(ViewGroup) mLayoutInflater.inflate(R.layout.collegetab, null,true);    
       
        final EditText ed=(EditText)menu.findViewById(R.id.txt_name);
        final Button quick= (Button)menu.findViewById(R.id.btn_search);
        // Full width, 50 pixels high and focusable, so the EditText inside can take keyboard
        // input.
        final PopupWindow popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.FILL_PARENT, 50,true);
        getResources().getDrawable(R.drawable.background_main);
        // A PopupWindow needs a background drawable before a touch outside it or the back key will
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.showAtLocation((View) findViewById(R.id.monthauthorize),Gravity.CENTER, 0,0);                              
	    popupWindow.update();
	    ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);	
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		adapter.add("同事");
		adapter.add("好友");	     	     	    
	    quick.setOnClickListener(new View.OnClickListener(){
	    @Override
		public void onClick(View v) {                           
			String note=ed.getText().toString();	
			ArrayList<HashMap<String, String>> flist=Manager.getProtocol().Search(t,note);
			// On no result the toast shows and the popup stays open for another search.
			if(flist==null||flist.size()==0){
				Toast.makeText(InfoMonthlyTarget.this, R.string.search_result, Toast.LENGTH_SHORT).show();	
				return;
			}
			int length=flist.size();
			final String[] friend_id=new String[length];
			final String[] friend_name=new String[length];				
			// All entries start unchecked; the multi-choice listener writes into this array and
			// the confirm handler reads it.
			final boolean[] checked=new boolean[length];
			//这里需要注意，应该先将意向好友的列表存在一个数组中					
			for(int i=0;i<length;i++){
				String key=flist.get(i).get("id");
				friend_id[i]=key;
				friend_name[i]=flist.get(i).get("name");
				checked[i]=false;			
			}				
			DialogInterface.OnMultiChoiceClickListener multiListener = 
	            new DialogInterface.OnMultiChoiceClickListener(){
	            public void onClick(DialogInterface dialog, int which,
	                    boolean isChecked) {                   			
	            checked[which]=isChecked;
	            }
			};

			// setMultiChoiceItems 的第二个参数为 boolean 数组，表示各项是否选中
	         new AlertDialog.Builder(InfoMonthlyTarget.this)
	        .setTitle(R.string.friend)
	        .setMultiChoiceItems(friend_name,checked, multiListener)
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(
	                DialogInterface dialog,
	                int whichButton){
	            	// Example: checking entries 0 and 2 with ids "5" and "9" and names "A" and "C"
	            	// gives friends "5,9," and fname "A;C;".
	            	String friends="";
	            	String fname="";
	            	for(int i=0;i<checked.length;i++){                    			
	                    if(checked[i]){
	                    	friends+=friend_id[i]+",";	                    	
	                    	fname+=friend_name[i]+";";	                    
	                    }	                 
	            	} 
	            	// The new ids are added after any already stored, each ending in a comma.
	            	authorizeid+=friends;
	            	friendlist+=fname;
	            	// "3" marks the target as shared with chosen ids and "0" as not shared; it
	            	// depends only on whether authorizeid is empty after the merge.
	            	if(authorizeid.equals("")){
	            		ifauthorize="0";
	            	}else{
	            		ifauthorize="3";
	            	}
	            	View rv = findViewById(R.id.monthauthorize);
		          		// An empty friend list shows the default label in place of an empty row.
		          		if(friendlist.equals("")){
		          		((TextView)rv.findViewById(R.id.text1)).setText(R.string.txt_default);
		          		}else{
		          			TextView tv= (TextView)rv.findViewById(R.id.text1);
		            		tv.setText(friendlist);
		          		}
	            	// The popup closes only on confirm; cancelling the dialog leaves the search
	            	// bar open.
	            	popupWindow.dismiss();
	               }
	           })
	          .setNegativeButton("取消", new DialogInterface.OnClickListener(){
	             public void onClick(
	                DialogInterface dialog,
	                int which){             	             	
	            }
	          }).create().show();		
				  			}		
	   		});	   
	}
	
	//菜单界面属性
	private int[] menu_image_array = { R.drawable.day, R.drawable.week,
		        R.drawable.year, R.drawable.life , R.drawable.unfinishedplan ,
		        R.drawable.res ,R.drawable.setting,R.drawable.exit};
	/**
	 * Paired by index with menu_image_array; the order must match the case numbers in the initMenu
	 * switch.
	 */
	private String[] menu_name_array = { "日行动","周目标","年目标","人生蓝图" ,
			"未完成"	,"资料共享","设置","退出"};
	/**
	 * Files picked on this screen since the last save; progressDialog uploads all of them each
	 * time.
	 */
	private List<File> filelist = new ArrayList<File>();					
	
	/**
	 * Builds the grid menu dialog that onMenuOpened shows in place of the system menu.
	 */
	private void initMenu() {
		menuView = View.inflate(this, R.layout.menu_gridview, null);
		menuDialog = new AlertDialog.Builder(this).create();
		menuDialog.setView(menuView);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode,
	                KeyEvent event) {
	            // Pressing MENU again closes the grid; returning false leaves the key for normal
	            // handling.
	            if ((keyCode == KeyEvent.KEYCODE_MENU)) {
	                dialog.dismiss();
	            }
	            return false;
	        }
		});
		menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(getMenuAdapter(menu_name_array,menu_image_array));		
	        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
	                // Positions 0 to 6 open another screen and finish this one, so any unsaved
	                // edits are lost; position 7 asks before exiting.
	                switch (position) {
	                case 0:
						Intent intent=new Intent(InfoMonthlyTarget.this,NoteDay.class);
						startActivity(intent);
						finish();
	    				break;
	                case 1:
						Intent intent1=new Intent(InfoMonthlyTarget.this,WeeklyGoal.class);
						startActivity(intent1);
						finish();
	    				break;                        
	                case 2:
						Intent intent2=new Intent(InfoMonthlyTarget.this,AnnualTarget.class);
						startActivity(intent2);
	    				finish();
	    				break;
	                case 3:
						Intent intent3=new Intent(InfoMonthlyTarget.this,Blueprint.class);
						startActivity(intent3);
	    				finish();
	                	break;
	                case 4:
						Intent intent4=new Intent(InfoMonthlyTarget.this,ActionUnfinished.class);
						startActivity(intent4);
	    				finish();
	                	break;               
	                case 5:
						Intent intent5=new Intent(InfoMonthlyTarget.this,Material.class);
						startActivity(intent5);
	    				finish();
	                	break;
	                case 6:
						Intent intent7=new Intent(InfoMonthlyTarget.this,Setting.class);
						startActivity(intent7);
	    				finish();
	                	break;
	                case 7:
	                	new AlertDialog.Builder(InfoMonthlyTarget.this)
	                	.setTitle(R.string.exit_cer)
						.setMessage(R.string.mes)
						.setIcon(R.drawable.tip_sign2)
						.setPositiveButton("是",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						    // Calls restartPackage with this app's package name, then closes this
						    // screen.
						    am.restartPackage(getPackageName());	  
							finish();
						}
                       })
						.setNegativeButton("否",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
						}
                        })
						.create().show();
	                    break;	             
	                }
	            }
	        });
		 
	}
	
	/**
	 * Sets the styled backgrounds, then fills the fields either with defaults for a new target or
	 * from the extras of an existing one.
	 */
	private void initView(){		
			
			
			//将布局更改
			int[] v = new int[]{R.id.monthtitle,R.id.monthcontent,R.id.choose};
			int[] bg = new int[]{R.drawable.bg_top02,R.drawable.bg_edit03,R.drawable.bg_day_choose02};		
			setStyle(v,bg);		       
	        //传入mondate表示新增操作，否则为查看已有目标	        
			Bundle bundle = this.getIntent().getExtras();
			// With no extras the fields stay null and nothing is filled in.
			if(bundle != null){
				// A "mondate" extra marks a new target; the fields get defaults that AddMonNote
				// later sends.
				if(bundle.getString("mondate") != null){
					//日期
					isadd = true;
					ofmonth=bundle.getString("mondate");
					
					type="0";
					level="低";
					yearlyobjectives_id ="0";
					content="";
					method = "";
					downloadurl="";
					originalfilename="";
					filesize="";
					// Start and end both default to str_limit[0].
					startdate=str_limit[0];
					enddate = str_limit[0];		                
				    subtype = "0";
				    ifauthorize = "0";
					authorizeid = "";
					seestate = "";
					authorizetype = "1";
					endmonth=ofmonth;		                
				    // No owner id for a new target.
				    thisuserid = null;		                    	
			  	}else{                   	
			  		// Viewing an existing target turns the cancel button into delete.
			  		isadd = false;
			  		((Button)findViewById(R.id.btn_cancel)).setText("删除");
			  		ofmonth=null;
			  		id = bundle.getString("id");
			  		level = bundle.getString("level");//目标水平
			  		yearlyobjectives_id = bundle.getString("yearlyobjectives_id");//指向年目标
			  		content = bundle.getString("content");//目标内容
			  		method = bundle.getString("method");//实现方法..			  		
			    downloadurl = bundle.getString("downloadurl");//下载地址
				originalfilename = bundle.getString("originalfilename");;//原文件名
				filesize =bundle.getString("filesize");;//文件大小
				startdate = bundle.getString("startdate");//目标时限开始时间
				enddate =bundle.getString("enddate");//目标时限结束时间
				type =  bundle.getString("type");
				subtype = bundle.getString("subtype");
				ifauthorize = bundle.getString("ifauthorize");
				authorizeid = bundle.getString("authorizeid");
				seestate = bundle.getString("seestate");
				authorizetype = bundle.getString("authorizetype");
				endmonth = bundle.getString("endmonth");
				content_new = "";		
				method_new = "";					
				thisuserid = bundle.getString("uid");
				//比较当前用户id与目标所属用户id
				if(Manager.getProtocol().getUserId().equals(thisuserid)){
					isauthor=false;
				}else{
					isauthor=true;
				}
	    	   	//授权好友显示
	            String f=initFriend(thisuserid,authorizeid);        
				final int[] res = {
						R.id.monthcontent,R.id.monthtype,R.id.monthtimelimit,R.id.monthlevel,R.id.monthauthorize};
				// The type label comes from str_subtype indexed by subtype when type is "0", and
				// from str_type indexed by type otherwise; type "0" with subtype "2" shows
				// str_subtype[2], type "1" shows str_type[1].
				final String[] txt = {content,type.equals("0")?str_subtype[Integer.parseInt(subtype)]:str_type[Integer.parseInt(type)],
						enddate,level,f};		
				// updateView pairs each view id in res with the text at the same index in txt.
				updateView(res,txt);	
				// Only the first stored file name is shown; "a.doc;b.pdf" shows "a.doc".
				fujian.setText(originalfilename.equals("")?this.getResources().getString(R.string.txt_default):originalfilename.split(";")[0]);					
			}		                      
	       }    
	        
	   }

	/**
	 * The three pickers share one builder, ab; each tap sets its items and cancel button again
	 * before create, so the dialogs do not mix.
	 */
	private void setOnlistener(){
	  ab = new AlertDialog.Builder(InfoMonthlyTarget.this);
	  findViewById(R.id.monthlevel).setOnClickListener(new View.OnClickListener() {
	  		public void onClick(final View v) {	  			
	  				InfoMonthlyTarget.this.ab.setItems(R.array.level, new DialogInterface.OnClickListener() {  
	  					public void onClick(DialogInterface dialog, int whichButton) {
	  						TextView tv = (TextView)v.findViewById(R.id.text1);
	  						String[] txt = getResources().getStringArray(R.array.level);	  						
	  						tv.setText(txt[whichButton]);
	  						// The label comes from R.array.level and the stored value from
	  						// str_level at the same index, so both arrays must list levels in the
	  						// same order.
	  						level=str_level[whichButton];
	  					}
	  				}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {						
							dialog.dismiss();	
							}}).create().show();	  		
	  		}
	  	});
        
	  	 //点击弹出时限菜单
        findViewById(R.id.monthtimelimit).setOnClickListener(new View.OnClickListener() {
	  		public void onClick(final View v) {	  			
	  				InfoMonthlyTarget.this.ab.setItems(R.array.targetdate, new DialogInterface.OnClickListener() {  
	  					public void onClick(DialogInterface dialog, int whichButton) {	  						
	  						TextView tv = (TextView)v.findViewById(R.id.text1);
	  						String[] txt = getResources().getStringArray(R.array.targetdate);	  						
	  						tv.setText(txt[whichButton]);
	  						// The chosen index goes straight into str_limit, so R.array.targetdate
	  						// must have at most three entries, in the same order.
	  						enddate=str_limit[whichButton];	  							  						
	  							  						
	  					}
	  				}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {						
							dialog.dismiss();	
							}}).create().show();	  		
	  		}
	  	});
        
        findViewById(R.id.monthtype).setOnClickListener(new View.OnClickListener() {
	  		public void onClick(final View v) {	  			
	  				InfoMonthlyTarget.this.ab.setItems(R.array.type, new DialogInterface.OnClickListener() {  
	  					public void onClick(DialogInterface dialog, int whichButton) {	  						
	  						TextView tv = (TextView)v.findViewById(R.id.text1);
	  						String[] txt = getResources().getStringArray(R.array.type);	  						
	  						tv.setText(txt[whichButton]);	  						
	  						// The first three entries are subtypes of type "0"; later ones map to
	  						// type index minus 2, so entry 4 gives type "2" with an empty subtype.
	  						if(whichButton<3){
	  							type ="0";
	  							subtype=String.valueOf(whichButton);
	  						}else{
	  							type =String.valueOf(whichButton-2);
	  							subtype="";	  							
	  						}
	  							  						
	  					}
	  				}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {						
							dialog.dismiss();	
							}}).create().show();	  		
	  		}
	  	});
        //上传附件
        findViewById(R.id.monthappendix).setOnClickListener(new View.OnClickListener() {			
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InfoMonthlyTarget.this, FileSelecter.class);
				// The chosen path comes back in onActivityResult under SELECT_FILE.
				startActivityForResult(intent, SELECT_FILE);
				
			}
		});
        findViewById(R.id.monthappendix).setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				// With no stored attachments the long press returns false and is not consumed.
				if(originalfilename.equals("")){
					return false;
				}
				// The three stored lists are split by ";" so the same index in each names one
				// file.
				final String[] str_downloadurl=downloadurl.split(";");
				final String[] str_originalfilename=originalfilename.split(";");
				final String[] str_filesize=filesize.split(";");	  	
		  		new AlertDialog.Builder(InfoMonthlyTarget.this)
		  		.setTitle("选择文件后，点击按钮") 
		  		.setSingleChoiceItems(str_originalfilename,chooseItem,
		  				new DialogInterface.OnClickListener() {                                  
		  		public void onClick(DialogInterface dialog, 
		  				int whichButton) {               		
		  				chooseItem=whichButton;                  
		  			}                 
		  		})                    	 
		  		.setPositiveButton("删除",                        
		  				new DialogInterface.OnClickListener() {                                 
		  		public void onClick(DialogInterface dialog, 
		    	  		int whichButton) {
		                  //临时存储一下删除后剩余的附件                          		
		    	  		String Soriginalfilename="";
		    	  		String Sdownloadurl="";
		    	  		String Sfilesize="";
		    	  		// With several files, the entries after chooseItem move down one place and
		    	  		// the last slot is blanked; then the first length-1 entries are joined
		    	  		// again.
		    	  		if(str_originalfilename.length!=1){                   	
			    	  		for(int i=0;i<str_originalfilename.length;i++){                     	
			                      if(i==chooseItem){                      		
			                      	int j;
			                      	for(j=i;j<str_originalfilename.length-1;j++){                      	
			                    		  str_originalfilename[j]=str_originalfilename[j+1];                    	  
			                    		  str_downloadurl[j]=str_downloadurl[j+1];                    		    
			                    		  str_filesize[j]=str_filesize[j+1];
			                    	  	}
			                      	str_originalfilename[j]="";
			                      	str_downloadurl[j]="";
			                      	str_filesize[j]="";
			                      	break;                            	  
			                      }               
			                 }    
			    	  	  // Example: "a;b;c" with chooseItem 1 becomes a, c and a blank; the loop
			    	  	  // adds "a;" and the next line adds "c", giving "a;c".
			    	  	  int len= str_originalfilename.length;
							for(int i=0;i<len-2;i++){
					      			Soriginalfilename=Soriginalfilename+str_originalfilename[i]+";";
					      			Sdownloadurl=Sdownloadurl+str_downloadurl[i]+";";
					      			Sfilesize=Sfilesize+str_filesize[i]+";";
					    	}		  			
					    	Soriginalfilename=Soriginalfilename+str_originalfilename[len-2];
							Sdownloadurl=Sdownloadurl+str_downloadurl[len-2];
							Sfilesize=Sfilesize+str_filesize[len-2];		
							downloadurl=Sdownloadurl;
							originalfilename=Soriginalfilename;
							filesize=Sfilesize;
		    	  		}else{		    	  			  
				    	  		downloadurl="";
								originalfilename="";
								filesize="";	    	  			   	
		    	  		}
			      	  	// After a delete the label shows the whole remaining list, not just its
			      	  	// first name.
			      	  	fujian.setText(originalfilename.equals("")?getResources().getString(R.string.txt_default):originalfilename);		
			      	  	// The list is shorter now, so the selection starts again at the first entry.
			      	  	chooseItem=0;
			      	  }
		  		}).setNegativeButton("打开",
                          new DialogInterface.OnClickListener() {                                  
                 public void onClick(DialogInterface dialog, int which) {                           	
             		// The download URL is the DownloadFile.downloadurl prefix plus the stored path
             		// of the chosen file.
             		String actionurl=DownloadFile.downloadurl+str_downloadurl[chooseItem];                           		
             	  	// getName drops any directory part of the stored name; an empty name, "." or
             	  	// ".." stops before any download.
             	  	String filename=new File(str_originalfilename[chooseItem]).getName();
             	  	if(filename.equals("")||filename.equals(".")||filename.equals("..")){
             	  		return;
             	  	}
             	  	DownloadFile.DownLoadFile(actionurl, filename);                        		
             	  	 // The file is opened from the fixed download folder under the same name.
             	  	 File file = new File("/sdcard/qznote/MyDownload/"+filename);  
     	              openFile(file);                            		
                }
                }).create().show();
		  		// Returning true consumes the long press, so the click upload does not also fire.
		  		return true;
			}
        });

        //点击授权栏弹出好友搜索窗口
        findViewById(R.id.monthauthorize).setOnClickListener(new View.OnClickListener() {			
			
			public void onClick(View v) {
			        	popupWindow();
			}
        });
        
        // Save merges the authorization state and new uploads into the fields, then adds or
        // updates the target.
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
        	 
            public void onClick(View v) {
           	 //保存目标
        	 //根据授权明细表,初始化授权人查看
            	String con=((TextView)findViewById(R.id.monthcontent)).getText().toString();
            	// authorizeid is given a leading comma; for ",5,9," split gives "", "5" and "9",
            	// so state.length is 3.
            	if(!authorizeid.equals("")){
		          char firstChar=authorizeid.charAt(0);
		           if(firstChar!=','){
		        	 authorizeid=","+authorizeid;
		          }
		           String[] state=authorizeid.split(",");
		          String flag=seestate;
		          // With no stored states, state.length-1 zeros are added and ",1," is put in
		          // front; for ",5,9," this gives ",1,0,0,".
		          if(flag.equals("")){
		        	 	for(int i=0;i<state.length-1;i++){
		        					seestate=seestate+"0,";
		        				}
		        	  seestate=","+"1,"+seestate;
		        		}else{
		          // 获得状态数量
		          		  int num=seestate.split(",").length-1;
		        			for(int i=0;i<state.length-num;i++){
		        				seestate=seestate+"0,";
		        			}
		         		}	          
	            }
            	 // The arrays are non-null only after an upload ran in this screen. Their joined
            	 // values are then added after the stored attachment lists (less those deleted
            	 // here) and count as stored from then on.
            	 if(arr_downloadurl!=null){
            		 // No separator when the stored list is empty, so the result does not start
            		 // with ";".
            		 String sep=originalfilename.equals("")?"":";";
            		 downloadurl=downloadurl+sep+connectStr(arr_downloadurl);
            		 originalfilename=originalfilename+sep+connectStr(arr_originalfilename);
            		 filesize=filesize+sep+connectStr(arr_filesize);
            		 // Clearing the list and the arrays stops the next save or pick from adding
            		 // the same files again.
            		 arr_downloadurl=null;
            		 filelist.clear();
             	}
                 if(isadd){
                	 // For a new target the whole edit text is the content, and empty text is
                	 // refused with a toast.
                	 content =((TextView)findViewById(R.id.monthcontent)).getText().toString();
  		      	  	boolean empty=TextUtils.isEmpty(content);     		     		      	  
  		      	  	if(!empty){
                	 boolean addresult=Manager.getProtocol()
                        	.AddMonNote(type,level,	yearlyobjectives_id,content,method,downloadurl,originalfilename,
                        		filesize,startdate,enddate,
                        			subtype,ifauthorize,authorizeid,seestate,authorizetype,endmonth,ofmonth);
                		// The screen closes only when the add succeeds; on failure the user can
                		// try again.
                		if(addresult){
                          	Toast.makeText(getApplicationContext(),R.string.save_success_info, Toast.LENGTH_SHORT).show();
			       			finish();                  			
                		}else{
                			Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_SHORT).show();
                		}                		
  		      	  	}else{
  		      	  	  Toast.makeText(getApplicationContext(), "请输入目标内容！", Toast.LENGTH_SHORT).show();
  		      	  	 }
		      	 }else{	
                	// An existing target can only be extended: the text must still start with the
                	// stored content, and only the added part is sent as content_new.
                	boolean r=con.startsWith(content, 0);
				  	if(r){
				  		// Example: stored "abc" and text "abc def" give " def", and content_new
				  		// becomes the addNews text plus "def"; content itself is sent unchanged.
				  		String s =con.substring(content.length());
				  		// If nothing was appended, no call is made and no message is shown.
				  		if(!s.equals("")){		
				  			String news=addNews(isauthor);
				  			content_new=news+con.substring(content.length()).trim();				  				
				  			boolean setresult=Manager.getProtocol()
			      	  			.SetMonNote(id,level,yearlyobjectives_id,content,method,downloadurl,originalfilename,filesize,
			      	  					startdate,enddate,subtype,ifauthorize,authorizeid,seestate,authorizetype,content_new,method_new,endmonth);	             	   	  									
  		      	  				if(setresult){
  			      	  				Toast.makeText(getApplicationContext(), R.string.save_success_info, Toast.LENGTH_SHORT).show();
  			      	  				finish();
  		      	  				}else{
  		      	  					Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_SHORT).show();					
  		      	  				}
			  			}			  			
				  	}else{
				  			// Any change to the stored text is refused with this toast.
				  			Toast.makeText(getApplicationContext(), "此内容只能追加！", Toast.LENGTH_SHORT).show();
				  		}                		           		     		      	  			
		        	}	
             }
         });
         //删除或取消
         findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {        	 
	            public void onClick(View v) {                
	                	// A new target is simply dropped; an existing one is deleted only after
	                	// the user confirms.
	                	if(isadd){
	                		finish();
	                	}
	                	else{	                	
	                		new AlertDialog.Builder(InfoMonthlyTarget.this)
	    		      	  	.setMessage("您确定删除？")
	    		      	  	.setPositiveButton("是", new DialogInterface.OnClickListener(){
	    					  public void onClick(DialogInterface dialoginterface, int i){
	    					  	// The screen closes after the delete call whether or not it
	    					  	// succeeded; a failure only adds a toast.
	    					  	boolean result=Manager.getProtocol().DelMonNote(id);
	    					  	if(!result)
	    					  		Toast.makeText(getApplicationContext(), R.string.del_failed_info, Toast.LENGTH_SHORT).show();	    				
	    					  	finish();
	    					     }                                  
	    					      })
	    					 .setNegativeButton("否", new DialogInterface.OnClickListener(){
	    					     public void onClick(DialogInterface dialoginterface,int i){ 
	    					     }             
	    					     })
	    					.show();               	                		
	                	}
		            }
	        });	
	       	   
	    }
	   
	 
	    //弹出菜单列表
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    //创建一个名字为menu的菜单项
		    menu.add("menu");
		    // Adding one item lets the platform call onMenuOpened when MENU is pressed.
		    return super.onCreateOptionsMenu(menu);
		}
		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			// The first open builds and shows a plain dialog; later opens show the grid dialog at
			// the bottom of the screen.
			if (menuDialog == null) {// 菜单对话框尚未创建时，创建并显示
				menuDialog = new AlertDialog.Builder(this).setView(menuView)
						.show();
			} else {
				menuDialog.show();
		
				Window w = menuDialog.getWindow();
				w.setGravity(Gravity.BOTTOM);
				WindowManager.LayoutParams wl = w.getAttributes();
				// Assigning replaces the window's other flags with FLAG_KEEP_SCREEN_ON alone.
				wl.flags=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;		
				w.setAttributes(wl);
		
			}
			// Returning false keeps the system menu from showing over the grid dialog.
			return false;// 返回false，不显示系统menu
		}
		
			

		@Override
		protected void onActivityResult( int requestCode , int resultCode, Intent data){
			// resultCode is not checked; a null Intent, as from a cancelled pick, is skipped.
			if(data!=null){
			 switch(requestCode)
			  {
				  case SELECT_FILE :
					  // The picker returns the chosen path in the "FILE" extra; a missing path
					  // does nothing.
					  String file = data.getStringExtra("FILE");
					  if(file!=null){
						 File ssfile=new File(file);
						 // filelist keeps every file picked in this screen until a save. Each new pick
						 // uploads the whole list again.
						 filelist.add(ssfile);
						fujian.setText(ssfile.getName());
						// The upload starts right after the pick, once the network check passes.
						testNetWork();					
					  }
			  }
		 }
		}

				
		/**
		 * Shared by the UI thread, which shows it, and the upload thread, which dismisses it.
		 */
		private ProgressDialog m_pDialog;
		/**
		 * On Wi-Fi the upload starts at once; on any other state the user is asked first, and
		 * declining drops the last picked file.
		 */
		private void testNetWork(){
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
		    NetworkInfo.State state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
		    if(state==NetworkInfo.State.CONNECTED){	  			
		    		progressDialog();	  		
		    }else{  			
		    		new AlertDialog.Builder(InfoMonthlyTarget.this)
		    		.setMessage("GPRS方式连接,是否上传")
		    		.setPositiveButton("是", new DialogInterface.OnClickListener(){
					    public void onClick(DialogInterface dialoginterface, int i){
					         progressDialog();                        
					             }                                  
					      })
					 .setNegativeButton("否", new DialogInterface.OnClickListener(){
					     public void onClick(DialogInterface dialoginterface, int i){
					    	 // Declining drops the file from filelist and resets the label.
					    	 filelist.remove(filelist.size()-1);
					    	 fujian.setText(R.string.txt_default);             
					             }             
					     })
					.show();  			
		    	  }    
			}
					
		/**
		 * Shows a spinner and uploads every file in filelist on a new thread so the network calls
		 * stay off the UI thread.
		 */
		private void progressDialog(){	    	  
			m_pDialog = new ProgressDialog(InfoMonthlyTarget.this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //设置风格为圆形进度条     
			m_pDialog.setMessage("文件上传中，请稍后...");  
			m_pDialog.setProgress(100);  
			m_pDialog.setIndeterminate(false); 
			// Not cancelable: save must not read the arrays while the upload still fills them.
			m_pDialog.setCancelable(false);		 
			m_pDialog.show(); 
			Thread progressThread = new Thread() {  
			@Override  
			public void run() { 
				try {
					// The arrays are sized to filelist and filled by index in parallel. They replace
					// the fields only when every upload succeeded.
					String[] size = new String[filelist.size()];	
					String[] name = new String[filelist.size()];
					String[] url = new String[filelist.size()];
					  // 逐个上传附件，记录文件名、大小和下载地址  
					for(int i=0;i<filelist.size();i++){ 
						String path= filelist.get(i).getPath();
						name[i]=filelist.get(i).getName();
						size[i]=String.valueOf(filelist.get(i).length());
						// UploadFile returns the stored path of the file, which becomes its
						// download url entry.
						url[i]=Manager.getProtocol().UploadFile(path);
					}
					arr_filesize = size;
					arr_originalfilename = name;
					arr_downloadurl = url;
				} catch (Exception e) {
					e.printStackTrace();
					m_pDialog.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(InfoMonthlyTarget.this, "上传失败!", Toast.LENGTH_SHORT).show();
						}
					});
				}
				finally { 
			        // 上传结束后关闭ProgressDialog   
					m_pDialog.dismiss();  
			    }   
				}
				
			};
		    progressThread.start(); 
			 }
					
		/**
		 * Opens the file with ACTION_VIEW and a MIME type guessed from its name; NEW_TASK puts the
		 * viewer in its own task.
		 */
		private void openFile(File f){
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         
		     //设置intent的Action属性         
			intent.setAction(Intent.ACTION_VIEW);
		     //获取文件file的MIME类型         
			String type = getMIMEtype(f);         //设置intent的data和Type属性。         
			intent.setDataAndType(Uri.fromFile(f), type);         
			//跳转        
			startActivity(intent);
		}
		
		private String getMIMEtype(File f) {        
			String type = "";        
			String fName = f.getName();              
			// Takes the text after the last dot in lowercase; "photo.JPG" gives "jpg", and a name
			// with no dot gives the whole name, since lastIndexOf returns -1.
			String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();
			/* 依附檔名的類型決定MimeType */    
			if(end.equals("mp3")||end.equals("wav")||end.equals("amr")){            
				type = "audio";        
			} 
			else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("bmp")){            
				type = "image";        
			}        
			else{            //如果无法直接打开，跳出軟体清单给使用者选择         
				type = "*";        
			}     
			type += "/*";      
			return type;    
		}		
}
