/*
 * A screen for creating, viewing and editing one annual target entry, with a text body, type,
 * level, attachments and a list of people it is shared with. With no intent extras it starts a
 * blank entry; with extras it loads an existing one and turns the cancel button into delete. Edit
 * listeners are attached only for user type "0". Otherwise the fields are only displayed. Picking
 * a file starts a background upload into three parallel arrays. Save then merges those arrays into
 * the semicolon-separated attachment strings before sending the entry through
 * Manager.getProtocol(). A grid dialog shown from the options menu switches to the other sections
 * of the app.
 */
package cn.zenvora.actionblog_per.add;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

public class InfoAnnualTarget extends MyActivity {

	/**
	 * True when the activity was started without extras; it selects AddYearNote versus SetYearNote
	 * on save and finish versus delete on cancel.
	 */
	private Boolean isadd;
	
	private String content;
	/**
	 * "0" means the chosen item is a sub-type held in subtype; any other value is a type index,
	 * and subtype is then empty.
	 */
	private String type;
	private String level;
	private String date;
	private String method;
	/**
	 * This and the next two fields are parallel, semicolon-separated lists, one entry per stored
	 * attachment, so their entries must stay aligned index by index.
	 */
	private String downloadurl;
	private String originalfilename;
	private String filesize;
	private String subtype;
	
	/**
	 * Comma-separated user ids the entry is shared with; the popup appends to it and save makes
	 * sure it starts with a comma.
	 */
	private String authorizeid;
	private String authorizetype;
	private String ifauthorize;
	/**
	 * Comma-separated flags that save extends so there is one per entry of authorizeid.
	 */
	private String seestate;
	
	/**
	 * Only the text appended in edit mode, prefixed by addNews, is sent as the new content.
	 */
	private String content_new;
	private String method_new;
	private String id;
	
	/**
	 * Filled as a whole by the upload thread and read by save; null means no completed upload is
	 * waiting to be merged.
	 */
	private String[] arr_filesize;
	private String[] arr_originalfilename;
	private String[] arr_downloadurl;
	private static final int SELECT_FILE = 0;
	/**
	 * Every file picked since the last merge; each upload resends the whole list, and a successful
	 * save clears it.
	 */
	private List<File> filelist = new ArrayList<File>();
	private TextView fujian;
	private ProgressDialog m_pDialog;
	
	/**
	 * Copied from Manager.theme when the activity is constructed, so later changes to
	 * Manager.theme do not reach this instance.
	 */
	public int theme = Manager.theme;
	/**
	 * Parallel to menu_name_array; the grid position indexes both arrays and the switch in
	 * initMenu.
	 */
	private int[] menu_image_array = {R.drawable.day, R.drawable.week, R.drawable.month, R.drawable.life,
			R.drawable.unfinishedplan, R.drawable.res, R.drawable.setting, R.drawable.exit};
	private String[] menu_name_array = {"日行动", "周目标", "月目标", "人生蓝图", "未完成", "资料共享", "设置", "退出"};
	
	@Override																							
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.annualtarget);
        
        // Looked up before initView, which writes the first attachment name into this label.
        fujian = (TextView)this.findViewById(R.id.fujian);
        
        initMenu();
        initView();
        // For any other user type no listener is set, so the screen can be viewed but not changed.
        if(Manager.getProtocol().getUsertype().equals("0")){
			setOnlistener();
		}
	}
	
	/**
	 * Shows a search box over the sharing row. Each search opens a multi-choice list of matches.
	 * Confirming adds the checked users to the sharing fields and closes the popup.
	 */
	protected void popupWindow() {
	        
	        LayoutInflater inflater = (LayoutInflater) InfoAnnualTarget.this
	                .getSystemService(LAYOUT_INFLATER_SERVICE);
	        ViewGroup menuView = (ViewGroup) inflater.inflate(
	                R.layout.collegetab, null, true);
	        final EditText ed = (EditText) menuView.findViewById(R.id.txt_name);
	        Button quick = (Button) menuView.findViewById(R.id.btn_search);
	        
	        // Width fills the parent, height is 50 pixels, and focusable lets the search box
	        // take input.
	        final PopupWindow popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT, 50, true);
	        getResources().getDrawable(R.drawable.background_main);
	        popupWindow.setBackgroundDrawable(new BitmapDrawable());
	        popupWindow.setAnimationStyle(R.style.PopupAnimation);

	        popupWindow.showAtLocation(
	                (View) InfoAnnualTarget.this.findViewById(R.id.yearauthorize), Gravity.CENTER, 0, 0);
	        popupWindow.update();
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			adapter.add("同事");
			adapter.add("好友");

	        quick.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
					String note = ed.getText().toString();
					
					// Each result map is read for an "id" and a "name"; the dialog shows the names
					// and the same index picks the id.
					ArrayList<HashMap<String, String>> flist = Manager.getProtocol().Search(
							t, note);
					// A null or empty result only shows a toast, and the popup stays open for
					// another search.
					if(flist == null || flist.size() == 0){
						Toast.makeText(InfoAnnualTarget.this, R.string.search_result, Toast.LENGTH_SHORT).show();
					}else{
						int length = flist.size();
						final String[] friend_id = new String[length];
						final String[] friend_name = new String[length];
						// Starts all false and is updated on each tick, so the positive button
						// reads the final choice from this array.
						final boolean[] checked = new boolean[length];
						int i;
						for(i=0;i<length;i++){
							String key = flist.get(i).get("id");
							friend_id[i] = key;
    						friend_name[i] = flist.get(i).get("name");
							checked[i] = false;
						}
						new AlertDialog.Builder(InfoAnnualTarget.this)
						.setTitle(R.string.friend)
						.setMultiChoiceItems(friend_name, checked, new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						} )
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								String fid = "";
								String fname = "";
								// Ticking the ids "12" and "34" gives fid "12,34," and fname with
								// the two names, each followed by ";".
								for(int i=0;i<checked.length;i++){
						    		if(checked[i]){
						    			fid += friend_id[i] + ",";
						    			fname += friend_name[i] + ";";
						    		}
						    	}
								// Appended rather than replaced, so repeated searches add to those
								// already shared with; selecting nobody leaves both strings as
								// they were.
								authorizeid += fid;
								friendlist += fname;
								
								// "3" marks the entry as shared with specific users, and "0" as
								// not shared.
								if(authorizeid.equals("")){
									ifauthorize = "0";
								}else{
									ifauthorize = "3";
								}
								
								View rv = InfoAnnualTarget.this.findViewById(R.id.yearauthorize);
								// The label falls back to the default text until someone has been
								// added.
								if(friendlist.equals("")){
		    						TextView tv = (TextView)rv.findViewById(R.id.text1);
		    						tv.setText(R.string.txt_default);
		    					}else{
		    						TextView tv = (TextView)rv.findViewById(R.id.text1);
		    						tv.setText(friendlist);
		    					}
								
		    					popupWindow.dismiss();
							}
						} )
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								
							}
						} )
						.create().show();
					}
					
	        	}
	        });
	        
	    }
	 	
	 	/**
	 	 * Builds the custom menu dialog once per activity. Each grid cell except the last opens
	 	 * another section and finishes this screen. The last asks before exiting the app.
	 	 */
	 	private void initMenu() {
			menuView = View.inflate(this, R.layout.menu_gridview, null);
			menuDialog = new AlertDialog.Builder(this).create();
			menuDialog.setView(menuView);
			menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Pressing the menu key while the dialog is open closes it. Returning false
					// leaves the key event unconsumed.
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						dialog.dismiss();
					}
					return false;
				}
			});
			menuGrid = (GridView) menuView.findViewById(R.id.gridview);
			menuGrid.setAdapter(super.getMenuAdapter(menu_name_array, menu_image_array));
			menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					switch (position) {
					case 0:
						Intent intent0 = new Intent(InfoAnnualTarget.this, NoteDay.class);
						startActivity(intent0);
						InfoAnnualTarget.this.finish();
						break;

					case 1:
						Intent intent2 = new Intent(InfoAnnualTarget.this, WeeklyGoal.class);
						startActivity(intent2);
						InfoAnnualTarget.this.finish();
						break;

					case 2:
						Intent intent3 = new Intent(InfoAnnualTarget.this, MonthlyTarget.class);
						startActivity(intent3);
						InfoAnnualTarget.this.finish();
						break;
						
					case 3:
						Intent intent4 = new Intent(InfoAnnualTarget.this, Blueprint.class);
						startActivity(intent4);
						InfoAnnualTarget.this.finish();
						break;

					case 4:
						Intent intent5 = new Intent(InfoAnnualTarget.this, ActionUnfinished.class);
						startActivity(intent5);
						InfoAnnualTarget.this.finish();
						break;
						
					case 5:
						Intent intent6 = new Intent(InfoAnnualTarget.this, Material.class);
						startActivity(intent6);
						InfoAnnualTarget.this.finish();
						break;
						
					case 6:
						Intent i7 = new Intent(InfoAnnualTarget.this, Setting.class);
						startActivity(i7);
						InfoAnnualTarget.this.finish();
						break;
						
					// Confirming restarts this package through ActivityManager and finishes the
					// activity; declining only closes the question.
					case 7:
						
						new AlertDialog.Builder(InfoAnnualTarget.this)
						.setTitle(R.string.exit_cer)
						.setMessage(R.string.mes)
						.setIcon(R.drawable.tip_sign2)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								ActivityManager am = (ActivityManager) InfoAnnualTarget.this.getSystemService(ACTIVITY_SERVICE);
					            am.restartPackage(getPackageName());
								InfoAnnualTarget.this.finish();
							}
						})
						.setNegativeButton("否", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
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
		 * Styles the header, content and choice areas. It then fills the fields either with
		 * defaults for a new entry or from the intent extras.
		 */
		private void initView(){
			int[] ids = {R.id.yeartitle, R.id.yearcontent, R.id.choose};
			int[] pics = {R.drawable.bg_top02, R.drawable.bg_edit03, R.drawable.bg_content02};
			this.setStyle(ids, pics);
			
			int[] res = {R.id.yearcontent, R.id.yeartype, R.id.yearlevel};
			Bundle bundle = this.getIntent().getExtras();
			// A missing bundle is what marks a new entry; no key is checked.
			if(bundle == null){
				isadd = true;
				type = "0";
				level = "低";
				content = "";
				method = "";
				downloadurl = "";
				originalfilename = "";
				filesize = "";
				date = "";
				subtype = "0";
				id = null;
				seestate = "";
				authorizeid = "";
				authorizetype = "1";
				ifauthorize = "0";
				
				thisuserid = null;
			}else{
				isadd = false;
				((Button)this.findViewById(R.id.btn_cancel)).setText("删除");
				type = bundle.getString("type");
				level = bundle.getString("level");
				content = bundle.getString("content");
				method = bundle.getString("method");
				downloadurl = bundle.getString("downloadurl");
				originalfilename = bundle.getString("originalfilename");
				filesize = bundle.getString("filesize");
				date = bundle.getString("date");
				subtype = bundle.getString("subtype");
				id = bundle.getString("id");
				seestate = bundle.getString("seestate");
				authorizeid = bundle.getString("authorizeid");
				authorizetype = bundle.getString("authorizetype");
				ifauthorize = bundle.getString("ifauthorize");
				thisuserid = bundle.getString("uid");
				
				// isauthor is false when the logged-in user's id equals the "uid" extra, and true
				// otherwise; save passes it to addNews.
				if(Manager.getProtocol().getUserId().equals(thisuserid)){
					isauthor = false;
				}else{
					isauthor = true;
				}
				
				// Builds the sharing label from the owner id and the stored id list.
				String f = initFriend(thisuserid, authorizeid);
				
		        // For type "0" the label comes from str_subtype at index subtype; otherwise from
		        // str_type at index type. Both strings must parse as integers here.
		        updateView(res,new String[]{content, type.equals("0") ? str_subtype[Integer.parseInt(subtype)] : str_type[Integer.parseInt(type)], 
		        		level, f}
		        );
		        
		        // Only the first stored attachment name is shown; the long-press dialog lists them
		        // all.
		        fujian.setText(originalfilename.equals("") ? getResources().getString(R.string.txt_default) : originalfilename.split(";")[0]);
			
			}
		}
		
		/**
		 * Attaches every edit handler. The dialog builder ab is shared by the level and type
		 * pickers, and each click sets fresh items on it before showing.
		 */
		private void setOnlistener(){
			ab = new AlertDialog.Builder(InfoAnnualTarget.this);
			findViewById(R.id.yearlevel).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(final View v) {
					ab.setItems(R.array.level, new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog,int whichButton) {
							TextView tv = (TextView)v.findViewById(R.id.text1);
							String[] txt = getResources().getStringArray(R.array.level);
								
							// The label shows the localized text, while the stored level comes
							// from str_level at the same index.
							tv.setText(txt[whichButton]);
							level = str_level[whichButton];
						}
						
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		
					      public void onClick(DialogInterface dialog, int whichButton) {
					    	  dialog.dismiss();
					      }
		
						}).create().show();
				}
				
			});
			
			findViewById(R.id.yeartype).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(final View v) {
					ab.setItems(R.array.type, new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog,final int whichButton) {
							TextView tv = (TextView)v.findViewById(R.id.text1);
							String[] txt = getResources().getStringArray(R.array.type);
							tv.setText(txt[whichButton]);
							// The first three items are sub-types of type "0". Later items map to
							// type index minus two, so item 3 gives type "1" and item 4 gives type
							// "2".
							if(whichButton < 3){
								type = "0";
								subtype = String.valueOf(whichButton);
							}else{
								type = String.valueOf(whichButton-2);
								subtype = "";
							}
						}
						
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		
					      public void onClick(DialogInterface dialog, int whichButton) {
					    	  dialog.dismiss();
					      }
		
						}).create().show();
				}
				
			});
			
			//到资源管理器中去选择文件并上传
			findViewById(R.id.yearappendix).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(InfoAnnualTarget.this, FileSelecter.class);
					// The chosen path comes back in onActivityResult under the "FILE" extra.
					startActivityForResult(intent, SELECT_FILE);
				}
				
			});
			
			//查看、删除附件
			findViewById(R.id.yearappendix).setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					boolean bool;
					// Returning false when there are no attachments leaves the long press
					// unhandled, and no dialog opens.
					if(originalfilename.equals("")){
						bool = false;
					}else{
						String[] str_downloadurl = downloadurl.split(";");
						String[] str_originalfilename = originalfilename.split(";");
						String[] str_filesize = filesize.split(";");
						
						// Final copies so the dialog buttons can shift entries in place; all three
						// arrays must be the same length for the shift to stay aligned.
						final String[] originalfilename0 = str_originalfilename;
						final String[] downloadurl0 = str_downloadurl;
						final String[] filesize0 = str_filesize;
						
						new AlertDialog.Builder(InfoAnnualTarget.this)
						.setTitle("选择文件后，点击按钮")
						.setSingleChoiceItems(str_originalfilename, chooseItem, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								chooseItem = whichButton;
							}
						})
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								// Removes the chosen entry by shifting later ones down and
								// blanking the last slot. With stored files "a;b;c" and "b"
								// chosen, the arrays become a, c and "".
								if(originalfilename0.length != 1){
									for(int i=0;i<originalfilename0.length;i++){
										if(i == chooseItem){
											for(int j=i;j<originalfilename0.length-1;j++){
												originalfilename0[j] = originalfilename0[j+1];
												downloadurl0[j] = downloadurl0[j+1];
												filesize0[j] = filesize0[j+1];
											}
											originalfilename0[originalfilename0.length-1] = "";
											downloadurl0[originalfilename0.length-1] = "";
											filesize0[originalfilename0.length-1] = "";
											break;
										}
									}
									
									String Soriginalfilename = "";
									String Sdownloadurl = "";
									String Sfilesize = "";
									int len = originalfilename0.length;
									// Joins every entry but the blanked last slot. For the example
									// above the loop adds "a;", then "c" is added, giving "a;c".
									for(int i=0;i<len-2;i++){
										Soriginalfilename += originalfilename0[i] + ";";
										Sdownloadurl += downloadurl0[i] + ";";
										Sfilesize += filesize0[i] + ";";
									}
									Soriginalfilename += originalfilename0[len-2];
									Sdownloadurl += downloadurl0[len-2];
									Sfilesize += filesize0[len-2];
									
									downloadurl = Sdownloadurl;
									originalfilename = Soriginalfilename;
									filesize = Sfilesize;
								}else{
									downloadurl = "";
									originalfilename = "";
									filesize = "";
								}
								
								fujian.setText(originalfilename.equals("")?getResources().getString(R.string.txt_default):originalfilename);
								// The list is shorter now, so the selection starts again at the first entry.
								chooseItem = 0;
								
								
							}
						} )
						.setNegativeButton("打开", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								// Downloads the chosen attachment by its stored url suffix and
								// opens the local copy in the download folder under its bare file
								// name.
								String actionurl = DownloadFile.downloadurl + downloadurl0[chooseItem];
								String filename = new File(originalfilename0[chooseItem]).getName();
								// getName drops any directory parts. An empty name or "." or ".."
								// would not name a file in that folder, so nothing is downloaded.
								if(filename.length() == 0 || filename.equals(".") || filename.equals("..")){
									return;
								}
								DownloadFile.DownLoadFile(actionurl, filename);
								File file = new File("/sdcard/qznote/MyDownload/" + filename);
								openFile(file);
							}
						} )
						.create().show();
						
						
						bool = true;
					}
					return bool;
				}
			});
			
			//权限管理
			findViewById(R.id.yearauthorize).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					popupWindow();
				}
				
			});
			
			//保存、修改
			findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String con = ((TextView)InfoAnnualTarget.this.findViewById(R.id.yearcontent)).getText().toString();
					
					// Brings authorizeid to the form ",12,34,": split then gives "", "12" and
					// "34". With seestate empty, the loop adds one "0," per user, giving
					// ",1,0,0,".
					if(!authorizeid.equals("")){
						char first=authorizeid.charAt(0);
						if(first!=',')             
							authorizeid = "," + authorizeid;
						String[] state = authorizeid.split(",");
						String flag = seestate;
						if(flag.equals("")){
							for(int i=0;i<state.length-1;i++){
								seestate += "0,";
							}
							seestate = ",1," + seestate;
						}else{
							// With seestate ",1,0,0," (split length 4) and authorizeid
							// ",12,34,56," (split length 4), the loop runs 4-4+1 times and appends
							// one "0,".
							for(int i=0;i<state.length-flag.split(",").length+1;i++){
								seestate += "0,";
							}
						}
					}
					// Set only after an upload has run; the uploaded files are then added after the
					// stored attachments (less those deleted here) and count as stored from then on.
					if(arr_downloadurl != null){
						// The separator is skipped when nothing is stored. Stored "a.pdf" plus the
						// joined upload names then yields "a.pdf;" followed by them.
						String sep = originalfilename.equals("") ? "" : ";";
						downloadurl = downloadurl + sep + connectStr(arr_downloadurl);
				        originalfilename = originalfilename + sep + connectStr(arr_originalfilename);
				        filesize = filesize + sep + connectStr(arr_filesize);
				        // Clearing the arrays and the file list keeps the same uploads from being
				        // merged again on a later save.
				        arr_downloadurl = null;
				        filelist.clear();
					}
					
					if(isadd) {//执行保存操作
						content = ((TextView)InfoAnnualTarget.this.findViewById(R.id.yearcontent)).getText().toString();
						// New entries need non-empty text; the activity closes only after the
						// protocol reports success.
						boolean empty = TextUtils.isEmpty(content);
						if(!empty){
							boolean addresult = Manager.getProtocol().AddYearNote(type, subtype, content, method, date, 
									downloadurl, originalfilename, filesize, level, ifauthorize, authorizeid, seestate, authorizetype);
							if (addresult) {
								Toast.makeText(getApplicationContext(),
										R.string.save_success_info,
										Toast.LENGTH_SHORT).show();
								InfoAnnualTarget.this.finish();
							}else {
								Toast.makeText(getApplicationContext(),
										R.string.save_failed_info,
										Toast.LENGTH_SHORT).show();
							}
						}else {
							Toast.makeText(getApplicationContext(),
									"请输入目标内容！",
									Toast.LENGTH_SHORT).show();
						}	
					} else {//执行修改操作
						// In edit mode the stored text may only be extended. When the field still
						// starts with it, only the appended part is sent. With content "Run" and
						// field "Run 5k", content_new becomes the addNews prefix plus "5k".
						boolean r = con.startsWith(content, 0);
						if(r){
							// When nothing was appended, the save is silently skipped.
							if(!con.substring(content.length()).equals("")){
								String news = addNews(isauthor);
								content_new = news + con.substring(content.length()).trim();
								method_new = "";
								
								boolean setresult = Manager.getProtocol().SetYearNote(id, content, method, date, downloadurl, originalfilename, filesize, level, ifauthorize, authorizeid, seestate, authorizetype, content_new, method_new);
								if (setresult) {
									Toast.makeText(getApplicationContext(),
											R.string.save_success_info,
											Toast.LENGTH_SHORT).show();
									InfoAnnualTarget.this.finish();
								}else {
									Toast.makeText(getApplicationContext(),
											R.string.save_failed_info,
											Toast.LENGTH_SHORT).show();
								}
							}
						}else{
							Toast.makeText(getApplicationContext(),
									"此内容只能追加！",
									Toast.LENGTH_SHORT).show();
						}
					}	
			    }
			});
			
			//取消
			findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// For a new entry cancel only closes; for an existing one it asks before
					// calling DelYearNote.
					if (isadd) {
					    finish();	
					} else {
						new AlertDialog.Builder(InfoAnnualTarget.this)
						.setMessage("您确定删除？")
						.setPositiveButton(
								"是",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										boolean result = Manager.getProtocol()
												.DelYearNote(id);
										if(!result){
											Toast.makeText(getApplicationContext(),
													R.string.del_failed_info,
													Toast.LENGTH_SHORT).show();
										}
										// The screen closes whether or not the delete succeeded;
										// failure only adds a toast.
										finish();
									}

								})
						.setNegativeButton(
								"否",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										
									}

								}).show();
					} 
				}
			});
		}
		
		 public boolean onCreateOptionsMenu(Menu menu) {
				// The placeholder item gives the options menu an entry, so opening it reaches
				// onMenuOpened.
				menu.add("menu");
				return super.onCreateOptionsMenu(menu);
			}

			/**
			 * Shows the grid dialog at the bottom of the screen instead. Returning false keeps the
			 * system menu from opening.
			 */
			public boolean onMenuOpened(int featureId, Menu menu) {
				if (menuDialog == null) {
					menuDialog = new AlertDialog.Builder(this).setView(menuView).show();
				} else {
					menuDialog.show();
					Window w = this.menuDialog.getWindow();
					w.setGravity(Gravity.BOTTOM);
					WindowManager.LayoutParams wl = w.getAttributes();
					// Assigning replaces every existing window flag with FLAG_KEEP_SCREEN_ON
					// alone.
					wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					w.setAttributes(wl);
				}
				return false;
			}
			
			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Only data is checked, not resultCode. Any returned intent with a "FILE" extra
				// adds that file and starts an upload.
				if(data != null){
					switch(requestCode){
					case SELECT_FILE:
						String file = data.getStringExtra("FILE");
						if(file != null){
							File ssfile = new File(file);
							filelist.add(ssfile);
							fujian.setText(ssfile.getName());
							testNetWork();
						}
					break;
					}
				}
			}
			
			/**
			 * On a connected Wi-Fi network the upload starts at once; otherwise the user is asked
			 * first.
			 */
			private void testNetWork(){
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(info.getState() == NetworkInfo.State.CONNECTED) {
					//执行上传
					progressDialog();
				} else {
		            new AlertDialog.Builder(InfoAnnualTarget.this)
					.setMessage("GPRS方式连接,是否上传")
					.setPositiveButton(
							"是",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									//执行上传
									progressDialog();
								}

							})
					.setNegativeButton(
							"否",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Declining drops the file from filelist and resets the label.
									filelist.remove(filelist.size() - 1);
									fujian.setText(R.string.txt_default);
								}

							}).show();
		        }
			}
			
			//上传文件
			private void progressDialog(){
				// A new dialog is created for each upload and shared with the worker thread, which
				// dismisses it.
				m_pDialog = new ProgressDialog(this);
				m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_pDialog.setMessage("文件上传中，请稍后...");
				m_pDialog.setProgress(100);
				m_pDialog.setIndeterminate(false);
				// Not cancelable: save must not read the arrays while the upload still fills them.
				m_pDialog.setCancelable(false);
				m_pDialog.show();
				
				new Thread(){
					public void run(){
						try {
							// Uploads every file picked so far, not only the newest, and replaces
							// the three arrays as a whole each time, only when every upload succeeded.
							String[] size = new String[filelist.size()];
							String[] name = new String[filelist.size()];
							String[] url = new String[filelist.size()];
							
					        // UploadFile returns the value stored as this file's download url. If
					        // it throws, the remaining files are skipped and the arrays keep their
					        // previous contents.
					        for(int x=0; x<filelist.size(); x++) {
					        	String path = filelist.get(x).getPath();
					        	name[x] = filelist.get(x).getName();
								size[x] = String.valueOf(filelist.get(x).length());
		           		 		// 添加到数组中保存备用
					        	url[x] = Manager.getProtocol().UploadFile(path); 
					        }
					        arr_filesize = size;
					        arr_originalfilename = name;
					        arr_downloadurl = url;
							}catch(Exception e){
								// On failure the dialog is cancelled and a toast is posted to the
								// UI thread; the finally block also dismisses it.
								e.printStackTrace();
								m_pDialog.cancel();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(InfoAnnualTarget.this, "上传失败!", Toast.LENGTH_SHORT).show();
									}
								});
							}finally{
							m_pDialog.dismiss();
							}
						};
					}.start();
			}
			
			/**
			 * 选择系统已有程序打开。
			 * @param file
			 */
			private void openFile(File file){
			    // NEW_TASK plus ACTION_VIEW hands the file to any installed app that accepts its
			    // broad MIME type.
			    Intent intent = new Intent();
			    //设置intent的Action属性
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.setAction(Intent.ACTION_VIEW);
			    //获取文件file的MIME类型
			    String type = getMIMEtype(file);
			    //设置intent的data和Type属性。
			    intent.setDataAndType(Uri.fromFile(file), type);
			    //跳转
			    startActivity(intent);
			}
			 
	        /**
	         * 根据文件后缀名获得对应的MIME类型。
	         * @param file
	         */
	        private String getMIMEtype(File file) {
				String type = "*";
				String fName = file.getName();
				// 读取扩展名
				String end = fName.substring(fName.lastIndexOf(".") + 1,
						fName.length()).toLowerCase();
				// 根据扩展名设置文件格式
				if (end.equals("mp3") || end.equals("wav")
						|| end.equals("amr")) {
					type = "audio";
				} else if (end.equals("jpg") || end.equals("gif")
						|| end.equals("png") || end.equals("bmp")) {
					type = "image";
				}
				type += "/*";
	        	return type;
	        }
}
