/*
 * Shows a four-tab screen whose tabs share one list of shared resources fetched through
 * Manager.getProtocol(), each tab asking for its own category code. Loading a list also refills
 * Id, which is kept parallel to the list rows so that a tapped row position can be turned into a
 * resource id. Tapping a row looks up that resource's file name and download URL, downloads it on
 * a background thread behind a spinner dialog, then hands the saved file to another app through a
 * view intent typed by its extension.
 */
package cn.zenvora.actionblog_per;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class Material extends TabActivity
{
    private ListView mListView;
    private String url;
	private String filename;
	private ProgressDialog m_pDialog;
	/**
	 * Resource ids in the same order as the rows of the list currently shown; each list load
	 * replaces it, so a click always indexes the tab being viewed.
	 */
	private String[] Id;
	/**
	 * Read once when the instance is built, before onCreate runs.
	 */
	public int theme = Manager.theme ;

    public void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate, or it is not applied to the window.
    	if(theme==1)setTheme(R.style.Theme_bg);
        super.onCreate(savedInstanceState);
        share();
    }
    /**
     * Adds one placeholder item so there is a menu to open; onMenuOpened then intercepts the
     * opening.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Opening the menu starts NotePad instead, and returning false keeps the menu itself from
     * showing.
     */
    public boolean onMenuOpened(int featureId, Menu menu) {
    	Intent i = new Intent();
		i.setClass(Material.this, NotePad.class);
		startActivity(i);
		return false;
	}
    
    private void share() {
    	ArrayList<HashMap<String, String>> reslist;
    	final TabHost mTabHost = getTabHost();
        LayoutInflater inflater_tab1 = LayoutInflater.from(this);
        // All four tabs point at the same inflated layout, so switching tabs only swaps the list's
        // adapter.
        inflater_tab1.inflate(R.layout.tab, mTabHost.getTabContentView());
        mTabHost.addTab(mTabHost.newTabSpec("ent").setIndicator("轻松搞笑",
                getResources().getDrawable(R.drawable.entertainment)).setContent(R.id.LinearLayout01));
        mTabHost.addTab(mTabHost.newTabSpec("edu").setIndicator("精彩图片",
                getResources().getDrawable(R.drawable.edu_res)).setContent(R.id.LinearLayout01));
        mTabHost.addTab(mTabHost.newTabSpec("prof").setIndicator("心灵驿站", 
        		getResources().getDrawable(R.drawable.spe_res)).setContent(R.id.LinearLayout01));
        mTabHost.addTab(mTabHost.newTabSpec("manager").setIndicator("励志人生",
                getResources().getDrawable(R.drawable.manager_res)).setContent(R.id.LinearLayout01));
        
        // The change listener is attached only further down, so these switches load nothing; the
        // first tab's list is filled directly below.
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);
        
        // Same loading as tab 0 in the listener; each row shows the "showtitle" value and its "id"
        // goes into Id at the same index, so a three-item result gives rows 0 to 2 and Id of
        // length 3. A null result leaves the list and Id unchanged.
        reslist = Manager.getProtocol().GetShareresourceList(
				"13", "source");
		if (reslist != null) {
			Id=new String[reslist.size()];
			ArrayList<HashMap<String, Object>> title = new ArrayList<HashMap<String, Object>>();
			for (int k = 0; k < reslist.size(); k++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemText", reslist.get(k).get("showtitle"));
				Id[k]=reslist.get(k).get("id");
				title.add(map);
			}
			mListView = (ListView) findViewById(R.id.res_lv);
			SimpleAdapter listItemAdapter = new SimpleAdapter(Material.this,
					title, R.layout.res_list_item, new String[] { "ItemText" },
					new int[] { R.id.res_list_tv });
			mListView.setAdapter(listItemAdapter);
			
		}
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {           
        	 public void onTabChanged(String tabId) {     
        		 ArrayList<HashMap<String, String>> reslist;
        		 // The tab index, not tabId, picks the category code passed to
        		 // GetShareresourceList.
        		 switch(mTabHost.getCurrentTab())
        		 {
        		 case 0:
        			 reslist = Manager.getProtocol().GetShareresourceList(
             				"13", "source");
             		if (reslist != null) {
             			Id=new String[reslist.size()];
             			ArrayList<HashMap<String, Object>> title = new ArrayList<HashMap<String, Object>>();
             			for (int k = 0; k < reslist.size(); k++) {
             				HashMap<String, Object> map = new HashMap<String, Object>();
             				map.put("ItemText", reslist.get(k).get("showtitle"));
             				Id[k]=reslist.get(k).get("id");
             				title.add(map);
             			}
             			mListView = (ListView) findViewById(R.id.res_lv);
             			SimpleAdapter listItemAdapter = new SimpleAdapter(Material.this,
             					title, R.layout.res_list_item, new String[] { "ItemText" },
             					new int[] { R.id.res_list_tv });
             			mListView.setAdapter(listItemAdapter);
             			
             		}
             		break;
        		 case 1:
        			 reslist = Manager.getProtocol().GetShareresourceList(
              				"35", "source");
        			 if (reslist != null) {
              			Id=new String[reslist.size()];
              			ArrayList<HashMap<String, Object>> title = new ArrayList<HashMap<String, Object>>();
              			for (int k = 0; k < reslist.size(); k++) {
              				HashMap<String, Object> map = new HashMap<String, Object>();
              				map.put("ItemText", reslist.get(k).get("showtitle"));
              				Id[k]=reslist.get(k).get("id");
              				title.add(map);
              			}
              			mListView = (ListView) findViewById(R.id.res_lv);
              			SimpleAdapter listItemAdapter = new SimpleAdapter(Material.this,
              					title, R.layout.res_list_item, new String[] { "ItemText" },
              					new int[] { R.id.res_list_tv });
              			mListView.setAdapter(listItemAdapter);

              		}
              		break;
        		case 2 :
        			reslist = Manager.getProtocol().GetShareresourceList(
              				"25", "source");
              		if (reslist != null) {
              			ArrayList<HashMap<String, Object>> title = new ArrayList<HashMap<String, Object>>();
              			Id=new String[reslist.size()];
              			for (int k = 0; k < reslist.size(); k++) {
              				HashMap<String, Object> map = new HashMap<String, Object>();
              				map.put("ItemText", reslist.get(k).get("showtitle"));
              				Id[k]=reslist.get(k).get("id");
              				title.add(map);
              			}
              			SimpleAdapter listItemAdapter = new SimpleAdapter(Material.this,
              					title, R.layout.res_list_item, new String[] { "ItemText" },
              					new int[] { R.id.res_list_tv });
              			mListView.setAdapter(listItemAdapter);
              		}
              		break;
        		case 3 :
        			reslist = Manager.getProtocol().GetShareresourceList(
                				"21", "source");
			if (reslist != null) {
				Id=new String[reslist.size()];
				ArrayList<HashMap<String, Object>> title = new ArrayList<HashMap<String, Object>>();
				for (int k = 0; k < reslist.size(); k++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemText", reslist.get(k).get("showtitle"));
					Id[k]=reslist.get(k).get("id");
					title.add(map);
				}
				mListView = (ListView) findViewById(R.id.res_lv);
				SimpleAdapter listItemAdapter = new SimpleAdapter(Material.this,
						title, R.layout.res_list_item, new String[] { "ItemText" },
						new int[] { R.id.res_list_tv });
				mListView.setAdapter(listItemAdapter);
			}
        		}
        }});
            // Registered once; the click handler reads Id at click time, so it follows whichever
            // tab's list was loaded last.
            setOnitemclicklistener();
	} 
    private void setOnitemclicklistener()
   	{
       	mListView = (ListView) findViewById(R.id.res_lv);
       	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
   			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
   			{
   				// position is the row index, which matches the Id index filled by the last load.
   				Hashtable<String, String> res = Manager.getProtocol().GetShareresource(
   						Id[position], "source");
   				// Only the last path segment of the server's file name is kept, and that becomes
   				// the local save name.
   				filename=baseName(res.get("originalfilename"));
   				url=res.get("downloadurl");
   				Load();
   			}
   		});
   	}
    /**
     * Returns null for null; otherwise drops any directory parts, so "docs/a/b.mp3" becomes
     * "b.mp3".
     */
    private static String baseName(String name) {
    	if (name == null) return null;
    	return new File(name).getName();
    }
    /**
     * Called from the click handler after filename and url are set; the thread reads both fields
     * when it runs. Always returns true; failures are only printed.
     */
    private boolean Load(){
    	 m_pDialog = new ProgressDialog(this);
    	 m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	 m_pDialog.setMessage("文件缓冲中，请稍后...");
    	 m_pDialog.setProgress(100);
    	 m_pDialog.setIndeterminate(false);
         m_pDialog.setCancelable(true);
         m_pDialog.show();
    	 new Thread(){
    		 public void run() {
    			 try{
    				 // The download address is DownloadFile.downloadurl with the resource's url
    				 // appended, and the file is then expected under the fixed download folder
    				 // with that same name.
    				 DownloadFile.DownLoadFile(DownloadFile.downloadurl + url,filename);
    					File file = new File("/sdcard/qznote/MyDownload/" + filename);
    					openFile(file);
    			 }catch (Exception e) {
    					e.printStackTrace();
    					m_pDialog.cancel();
    				} finally {
    					// Runs on success and failure alike, so the spinner is always taken down
    					// once the thread ends.
    					m_pDialog.dismiss();
    				}
    	 }}.start();
    	return true;
    }
    private void openFile(File f) {
		Intent intent = new Intent();
		// NEW_TASK lets the viewer start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = getMIMEtype(f);

		// Setting data and type together lets the system choose an app by both the file URI and
		// the broad MIME type.
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}
	private String getMIMEtype(File f) {
		String s = "";

		String fname = f.getName();

		String end = fname.substring(fname.lastIndexOf(".") + 1,
				fname.length()).toLowerCase();

		if (end.equals("mp3") || end.equals("wav") || end.equals("amr")) {
			s = "audio";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("bmp")) {
			s = "image";
		} else {
			s = "*";
		}

		s = s + "/*";

		return s;
	}
   }
