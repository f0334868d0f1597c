/*
 * Shows the user's life goals as an expandable list of six areas, each with four goals of
 * different time spans, and lets users of type "0" edit a goal in a popup. onCreate builds the
 * grid menu dialog, applies the theme, fills the list and then attaches the edit listener.
 * updateListview rebuilds the adapter data and the parallel mlist of edit descriptors, and it runs
 * again after a save and on restart. The menu dialog takes the place of the system options menu:
 * choosing an entry starts another screen and finishes this one, or asks whether to exit. A child
 * click finds its row in mlist by group and child index, so both lists must be built in the same
 * order.
 */
package cn.zenvora.actionblog_per;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Blueprint extends MyActivity {

	/**
	 * Replaced with a new adapter on every call to updateListview.
	 */
	SimpleExpandableListAdapter mAdapter;

	/**
	 * One list per goal area, in title order. Each list holds four maps with the keys type, field,
	 * picpath and value, ordered short term, middle term, long term, then ultimate goal, to match
	 * the rows shown. updateListview clears and refills it, and the child click handler reads it.
	 */
	ArrayList<ArrayList<HashMap<String, String>>> mlist = new ArrayList<ArrayList<HashMap<String, String>>>();

	/**
	 * Read from Manager once, when the activity object is created; the value 1 selects the
	 * alternate backgrounds.
	 */
	public int theme = Manager.theme;
	/**
	 * Index i pairs with menu_name_array[i] and with grid click position i.
	 */
	private int[] menu_image_array = { R.drawable.day, R.drawable.week,
			R.drawable.month, R.drawable.year, R.drawable.unfinishedplan,
			R.drawable.res, R.drawable.setting, R.drawable.exit };

	private String[] menu_name_array = { "日行动", "周目标", "月目标", "年目标", "未完成",
			"资料共享", "设置", "退出" };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.note_life);
		// Order matters: the menu must exist before the user can open it, and the list must have
		// its adapter before setOnlistener expands group 0.
		initMenu();
		initView();
		updateListview();
		// 判断用户类型
		if (Manager.getProtocol().getUsertype().equals("0")) {
			// Only usertype "0" gets the click-to-edit listener; other users see the list
			// read-only.
			setOnlistener();
		}
	}

	private void initView() {
		View item = LayoutInflater.from(this).inflate(
				R.layout.expandable_group_item, null);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_day_top);
		LinearLayout ll_item = (LinearLayout) item
				.findViewById(R.id.bg_expandable_item);
		// Theme 1 swaps in the alternate top bar and group item backgrounds; any other value keeps
		// the layout defaults.
		if (theme == 1) {
			ll_item.setBackgroundResource(R.drawable.bg_expandable_item02);
			ll.setBackgroundResource(R.drawable.bg_top02);
		}
	}

	// 初始化菜单
	private void initMenu() {
		// menuView, menuDialog and menuGrid are inherited fields; onMenuOpened reuses the dialog
		// built here.
		menuView = View.inflate(this, R.layout.menu_gridview, null); 
		
		menuDialog = new AlertDialog.Builder(this).create();
		menuDialog.setView(menuView);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Pressing the menu key while the grid is showing closes it; returning false still
				// lets the default key handling run.
				if (keyCode == KeyEvent.KEYCODE_MENU)// 监听按键
				{
					dialog.dismiss();
				}
				return false;
			}

		});
		menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		// The adapter comes from the parent class, built from the parallel name and icon arrays.
		menuGrid.setAdapter(super
				.getMenuAdapter(menu_name_array, menu_image_array));
		// 监听菜单事件
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 6 open another screen and finish this one, so Back does not
				// return here; position 7 asks for confirmation before exiting.
				switch (position) {
				case 0:
					Intent i3 = new Intent(Blueprint.this, NoteDay.class);
					startActivity(i3);
					finish();
					break;
				case 1:
					Intent intent = new Intent(Blueprint.this,
							WeeklyGoal.class);
					startActivity(intent);
					finish();
					break;
				case 2:
					Intent i1 = new Intent(Blueprint.this,
							MonthlyTarget.class);
					startActivity(i1);
					finish();
					break;
				case 3:
					Intent i2 = new Intent(Blueprint.this,
							AnnualTarget.class);
					startActivity(i2);
					finish();
					break;
				case 4:
					Intent i4 = new Intent(Blueprint.this,
							ActionUnfinished.class);
					startActivity(i4);
					finish();
					break;
				case 5:
					Intent i5 = new Intent(Blueprint.this,
							Material.class);
					startActivity(i5);
					finish();
					break;

				case 6:
					Intent i6 = new Intent(Blueprint.this, Setting.class);
					startActivity(i6);
					finish();
					break;
				case 7:
					// 加框提示
					new AlertDialog.Builder(Blueprint.this)
							.setTitle(R.string.exit_cer)
							.setMessage(R.string.mes)
							.setIcon(R.drawable.tip_sign2)
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											// On "是" the package is restarted through
											// ActivityManager and this activity finishes; "否" only
											// closes the dialog.
											ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
											am.restartPackage(getPackageName());
											Blueprint.this.finish();
										}
									}).setNegativeButton("否", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
								}
							}).create().show();
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * 为修改数据的列表设置监听
	 */
	private void setOnlistener() {
		ExpandableListView lifeList = (ExpandableListView) findViewById(R.id.note_life_ExpandableListView);
		
		// With the group indicator and dividers removed, only the custom item layouts are drawn.
		lifeList.setGroupIndicator(null);
		lifeList.setDivider(null);
		lifeList.expandGroup(0);
		
		lifeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// 用对话框获取用户输入的值
				final HashMap<String, String> map = mlist.get(groupPosition).get(childPosition);
				
				final View textEntryView = LayoutInflater.from(Blueprint.this)
						.inflate(R.layout.edittext, null);
				EditText edt = (EditText) textEntryView.findViewById(R.id.newedittext);
				
				// The stored text is filled in first, so the user edits the current goal instead
				// of typing it again.
				edt.setText(map.get("value"));
				
				edt.requestFocus();
				
				Dialog dialog = new AlertDialog.Builder(Blueprint.this)
						.setIcon(R.drawable.warning0).setTitle("人生目标").setView(textEntryView)
						.setPositiveButton("保存", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The text is read from the dialog's own view when Save is
										// pressed, after the user has edited it.
										EditText edt = (EditText) textEntryView.findViewById(R.id.newedittext);
										String text = edt.getText().toString();
										
										// Saves through the protocol with the row's area index,
										// field name and picture path. On success the list is
										// rebuilt so the new text shows; otherwise the failure
										// message appears and the list stays as it was.
										boolean setresult = Manager.getProtocol().SetLifeNote(map.get("type"),map.get("field"),map.get("picpath"),text);
										if(setresult){
											Toast.makeText(getApplicationContext(), "保存成功！", Toast.LENGTH_SHORT).show();
											updateListview();
										} else {
											Toast.makeText(getApplicationContext(), R.string.save_failed_info, Toast.LENGTH_SHORT).show();
										}
									}
								})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}

								}).create();
				dialog.show();
				// The dialog window is set up once show() has run, and its gravity is then set to
				// pin the dialog to the top of the screen.
				Window w = dialog.getWindow();
				w.setGravity(Gravity.TOP);
				WindowManager.LayoutParams wl = w.getAttributes();
				w.setAttributes(wl);
				// Returning false reports the click as not consumed.
				return false;
			}
		});
		
		
	}
	

	public boolean onCreateOptionsMenu(Menu menu) {
		// Android only calls onMenuOpened when the options menu has at least one item, so a
		// placeholder item is added.
		menu.add("menu");// 必须创建一项
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		// Creates the dialog if it is missing; otherwise it shows the prepared one at the bottom.
		// The flags assignment leaves FLAG_KEEP_SCREEN_ON as the only window flag.
		if (menuDialog == null) {
			menuDialog = new AlertDialog.Builder(this).setView(menuView).show();
		} else {
			menuDialog.show();
			Window w = menuDialog.getWindow();
			w.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams wl = w.getAttributes();
			wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			w.setAttributes(wl);
		}
		return false;// 返回为true 则显示系统menu
	}

	public void onRestart() {
		super.onRestart();
		// Reloads the goals when the user returns from another screen, so changes saved elsewhere
		// appear.
		updateListview();

		Log.v("restart");
	}

	// 填充目标列表
	public void updateListview() {
		// Cleared first because each call appends six new groups. Without this, the click indices
		// would keep pointing at the entries from the first load.
		mlist.clear();
		HashMap<String, HashMap<String,String>> list;
		// GetLife returns goals keyed by area title. Each value holds goal, longterm, middleterm
		// and shortterm, plus a matching picpath_ key for each. A null result leaves every group
		// without children.
		list = Manager.getProtocol().GetLife();

		// Get ExpandableListView and bind with adapter
		ExpandableListView lifeList = (ExpandableListView) findViewById(R.id.note_life_ExpandableListView);

		// 一级标题
		String[] titles = new String[6];
		// The position of a title fixes its area index, which is saved as the type value.
		// Reordering the titles would change what SetLifeNote receives for the same area.
		titles[0] = "事业";
		titles[1] = "财富";
		titles[2] = "家庭";
		titles[3] = "学习";
		titles[4] = "人脉";
		titles[5] = "健康";

		// 存放一级标题数据
		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();

		// 存放二级标题数据
		ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
		// 填充父标题数据
		for (int i = 0; i < titles.length; i++) { 			
			Map<String, Object> title = new HashMap<String, Object>();
			ArrayList<HashMap<String, String>> mmlist = new ArrayList<HashMap<String, String>>();
			ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
			// With no data at all, mmlist and children stay empty, so each group still appears but
			// has no rows to expand.
			if (list != null) {
				HashMap<String, Object> curChildMap1 = new HashMap<String, Object>();
				HashMap<String, Object> curChildMap2 = new HashMap<String, Object>();
				HashMap<String, Object> curChildMap3 = new HashMap<String, Object>();
				HashMap<String, Object> curChildMap4 = new HashMap<String, Object>();
				
				HashMap<String, String> c1 = new HashMap<String, String>();
				HashMap<String, String> c2 = new HashMap<String, String>();
				HashMap<String, String> c3 = new HashMap<String, String>();
				HashMap<String, String> c4 = new HashMap<String, String>();
				
				// The area has stored data: its four values and picture paths are copied into the
				// edit descriptors.
				if (list.get(titles[i]) != null) {
					
					c1.put("type", String.valueOf(i));
					c1.put("field", "goal");
					c1.put("picpath", list.get(titles[i]).get("picpath_goal"));
					c1.put("value", list.get(titles[i]).get("goal"));
					
					c2.put("type", String.valueOf(i));
					c2.put("field", "longterm");
					c2.put("picpath", list.get(titles[i]).get("picpath_longterm"));
					c2.put("value", list.get(titles[i]).get("longterm"));
					
					c3.put("type", String.valueOf(i));
					c3.put("field", "middleterm");
					c3.put("picpath", list.get(titles[i]).get("picpath_middleterm"));
					c3.put("value", list.get(titles[i]).get("middleterm"));
					
					c4.put("type", String.valueOf(i));
					c4.put("field", "shortterm");
					c4.put("picpath", list.get(titles[i]).get("picpath_shortterm"));
					c4.put("value", list.get(titles[i]).get("shortterm"));

					// Added from short term to ultimate goal, the same order used for children
					// below, so the two lists stay aligned by index.
					mmlist.add(c4);
					mmlist.add(c3);
					mmlist.add(c2);
					mmlist.add(c1);

					int lifePic = R.drawable.pic_default;
					// The display text puts the time-span label before the stored value; for
					// example, a longterm value of 买房 shows as （10年内）:买房.
					curChildMap1.put("mgoal","（60岁以后）:" + list.get(titles[i]).get("goal"));
					curChildMap1.put("goaltitle", "终极目标");
					curChildMap1.put("pic", lifePic);
					
					curChildMap2.put("mgoal","（10年内）:" + list.get(titles[i]).get("longterm"));
					curChildMap2.put("goaltitle", "远期目标");
					curChildMap2.put("pic", lifePic);
					
					curChildMap3.put("mgoal","（5年内）:" + list.get(titles[i]).get("middleterm"));
					curChildMap3.put("goaltitle", "中期目标");
					curChildMap3.put("pic", lifePic);
					
					curChildMap4.put("mgoal","（1-3年内）:" + list.get(titles[i]).get("shortterm"));
					curChildMap4.put("goaltitle", "近期目标");
					curChildMap4.put("pic", lifePic);
					
					children.add(curChildMap4);
					children.add(curChildMap3);
					children.add(curChildMap2);
					children.add(curChildMap1);
					
				} else {		//没有目标
					// The same four rows are built with an empty value and picpath, so the user
					// can still tap a row and save a first goal for this area.
					c1.put("type", String.valueOf(i));
					c1.put("field", "goal");
					c1.put("picpath", "");
					c1.put("value", "");
					
					c2.put("type", String.valueOf(i));
					c2.put("field", "longterm");
					c2.put("picpath", "");
					c2.put("value", "");
					
					c3.put("type", String.valueOf(i));
					c3.put("field", "middleterm");
					c3.put("picpath", "");
					c3.put("value", "");
					
					c4.put("type", String.valueOf(i));
					c4.put("field", "shortterm");
					c4.put("picpath", "");
					c4.put("value", "");

					mmlist.add(c4);
					mmlist.add(c3);
					mmlist.add(c2);
					mmlist.add(c1);

					int lifePic = R.drawable.pic_default;
					curChildMap1.put("mgoal","（60岁以后）:");
					curChildMap1.put("goaltitle", "终极目标");
					curChildMap1.put("pic", lifePic);
					
					curChildMap2.put("mgoal","（10年内）:");
					curChildMap2.put("goaltitle", "远期目标");
					curChildMap2.put("pic", lifePic);
					
					curChildMap3.put("mgoal","（5年内）:");
					curChildMap3.put("goaltitle", "中期目标");
					curChildMap3.put("pic", lifePic);
					
					curChildMap4.put("mgoal","（1-3年内）:");
					curChildMap4.put("goaltitle", "近期目标");
					curChildMap4.put("pic", lifePic);
					
					children.add(curChildMap4);
					children.add(curChildMap3);
					children.add(curChildMap2);
					children.add(curChildMap1);
				}
			}
			title.put("title", titles[i]);

			groupData.add(title);
			
			// Added for every area, even an empty one, so mlist and childData hold one entry per
			// group index.
			mlist.add(mmlist);
			childData.add(children);
		}

		// Group rows bind title to text1. Child rows bind pic, goaltitle and mgoal, in that order,
		// to the icon and the two text views.
		mAdapter = new SimpleExpandableListAdapter(this,
				groupData,
				R.layout.expandable_group_item,
				new String[] { "title" },
				new int[] { R.id.text1 },
				childData,
				R.layout.life_expandable_child_item,
				new String[] { "pic","goaltitle","mgoal" }, 
				new int[] {R.id.life_pic,R.id.target_type,R.id.target_note });

		lifeList.setAdapter(mAdapter);
		// The first area opens expanded after every rebuild.
		lifeList.expandGroup(0);
	}

}
