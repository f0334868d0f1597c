/*
 * Acts as the shared base activity. It applies the theme picked in Manager.theme before the window
 * is built, and carries helpers its subclasses call for picker dialogs, view text, friend names
 * and grid menu adapters. theme is read once per instance, so a later change to Manager.theme
 * reaches only activities created after it. Several helpers look for a text1 child inside a
 * container view, so the layouts they target need that id.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyActivity extends Activity {
	protected AlertDialog.Builder ab;
	protected AlertDialog menuDialog;
	protected View menuView;
	protected GridView menuGrid;
	/**
	 * Index of the last item picked in a setOnlistener dialog, stored as a string.
	 */
	private String choose;
	private int theme = Manager.theme;
	public String thisuserid;

	protected String[] str_level = new String[] { "低", "中", "高" }; // 重要度
	protected String[] str_type = new String[] { "事业", "财富", "家庭", "学习", "人脉",
			"健康" }; // 目标类型
	protected String[] str_subtype = new String[] { "财务指标", "客户指标", "管理指标" }; // 财富指标类型
	public int chooseItem = 0;
	public String friendlist = "";
	public String t = "1";
	public String authorname = "";
	public Boolean isauthor = false;
	private HashMap<String, String> FriendMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme must come before super.onCreate to take effect; values other than 0 and 1 keep
		// the manifest theme.
		if (theme == 1) {
			setTheme(R.style.Theme_bg);
		} else if (theme == 0) {
			setTheme(R.style.Theme_Shelves);
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds a trailing signature, "[" + name + time + "]" plus the client tag, with the time as
	 * MM-dd HH:mm. Name and time are joined with no separator.
	 */
	protected String addNews(boolean isauthor) {
		Date nowDate = new Date();
		DateFormat df1 = new SimpleDateFormat("MM-dd HH:mm");
		String date = df1.format(nowDate);
		String ss = "";
		if (isauthor) {
			String authorname = Manager.getProtocol().getName();
			ss = "\n\n[" + authorname + date + "]来自Android客户端 \n";
		} else {
			ss = "\n\n[" + date + "]来自Android客户端 \n";
		}
		return ss;
	}

	// 安装onclick事件
	protected String setOnlistener(Context context, final int view_id,
			final int array) {

		// One builder per call is reused on every click. Each click adds the array's items and
		// shows a new dialog.
		ab = new AlertDialog.Builder(context);
		findViewById(view_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ab.setItems(array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Writes the picked label into the clicked view's text1 and keeps its
						// index in choose.
						TextView tv = (TextView) v.findViewById(R.id.text1);
						String[] txt = getResources().getStringArray(array);
						tv.setText(txt[whichButton]);
						choose = String.valueOf(whichButton);
					}
				}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
								dialog.dismiss();
							}
						}).create().show();
			}
		});
		// Always returns null; the pick is reported only through the view text and choose.
		return null;
	}

	protected void updateView(int[] from, String[] txt) {
		// from and txt are parallel, so txt must be at least as long as from. EditTexts are set
		// directly; any other view must contain text1.
		for (int i = 0; i < from.length; i++) {
			View v = findViewById(from[i]);
			if (v instanceof EditText) {
				((EditText) v).setText(txt[i]);
			} else {
				TextView tv = (TextView) v.findViewById(R.id.text1);
				tv.setText(txt[i]);
			}
		}
	}

	protected void updateView(int from, String txt) {
		View v = findViewById(from);
		if (v instanceof EditText) {
			((EditText) v).setText(txt);
		} else {
			TextView tv = (TextView) v.findViewById(R.id.text1);
			tv.setText(txt);
		}
	}

	// 初始化朋友列表
	protected String initFriend(String id, String authorid) {
		// Returned when id is null, or when id is the user's own and authorid is empty.
		String txt = "(未设置)";
		ArrayList<HashMap<String, String>> flist = Manager.getProtocol()
				.GetFriends();
		// FriendMap is never cleared, so names from earlier calls stay in it.
		if (flist != null && flist.size() != 0) {
			int length = flist.size();
			String[] friend_id = new String[length];
			String[] friend_name = new String[length];

			for (int i = 0; i < length; i++) {
				String key = flist.get(i).get("friendid");
				friend_id[i] = key;
				friend_name[i] = flist.get(i).get("name");
				FriendMap.put(friend_id[i], friend_name[i]);
			}
		}

		if (id != null && id.compareTo(Manager.getProtocol().getUserId()) != 0) {
			// For another user's id, the result is that friend's name, or null if the id is not a
			// friend.
			txt = FriendMap.get(id);
		}
		if (id != null && id.equals(Manager.getProtocol().getUserId())
				&& !authorid.equals("")) {
			txt = "";
			// Joins the names of the listed author ids with no separator and skips empty or
			// unknown ids. For example, "5,,7" gives name5 + name7.
			String[] t = authorid.split(",");
			for (int i = 0; i < t.length; i++) {
				if (!t[i].equals("") && FriendMap.get(t[i]) != null) {
					txt += FriendMap.get(t[i]);
				}
			}
		}
		return txt;
	}

	// 菜单adapter
	protected ListAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// Arrays are parallel; imageResourceArray must be at least as long as menuNameArray.
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		// 菜单项的布局文件 gridview_item
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.gridview_item, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
		return simpleAdapter;
	}

	protected String connectStr(String[] s) {
		String result = "";
		if (s != null) {
			int len = s.length;
			// Puts ";" between items but not after the last: {"a","b","c"} gives "a;b;c". Null or
			// empty input gives "".
			for (int i = 0; i < len; i++) {
				if (i == len - 1) {
					result = result + s[i];
				} else {
					result = result + s[i] + ";";
				}
			}
		}
		return result;
	}

	protected void setStyle(int[] v, int[] res) {
		// Only theme 1 restyles; v and res are parallel arrays.
		if (theme == 1) {
			for (int i = 0; i < v.length; i++) {
				findViewById(v[i]).setBackgroundResource(res[i]);
			}
		}
	}
}
