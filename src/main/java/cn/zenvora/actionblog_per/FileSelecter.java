/*
 * Lets the user browse the file system from /sdcard/ and pick one file, which is returned to the
 * caller as the FILE extra with RESULT_OK. updateView lists currentDirectory under a header
 * showing its path, with a fixed parent-folder row first. onListItemClick maps each position to
 * the header, the parent row or an entry, and browseTo then either opens the directory or checks
 * the file. A file is accepted only if it is under 5 MB and its extension is on the allowed list;
 * otherwise a dialog or toast explains why, and the listing is redrawn.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @类  说明:选择文件
 * @父类:ListActivity
 */
public class FileSelecter extends ListActivity {
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; browseTo requires a file length strictly below this.
	 */
	private static final int MAX_UPLOAD_SIZE = 5*1024*1024;
	private TextView title;
	// 当前路径
	private File currentDirectory = new File("/sdcard/");
	private int theme = Manager.theme;

	/* (非 Javadoc) @see android.app.Activity#onCreate(android.os.Bundle) */
	@Override
	public void onCreate(Bundle icicle) {
		// The theme is set before super.onCreate so that it applies to the activity's views.
		if (theme == 1) {
			setTheme(R.style.Theme_bg);
		} else if (theme == 0) {
			setTheme(R.style.Theme_Shelves);
		}
		super.onCreate(icicle);
		// The transparent selector and a cache colour hint of 0 keep the themed background visible
		// while items are pressed or scrolled.
		getListView().setSelector(new ColorDrawable(0x00000000));
		getListView().setCacheColorHint(0);
		title = new TextView(this);
		// The header is added before any adapter, so it takes list position 0 and moves the parent
		// row to position 1.
		getListView().addHeaderView(title);
		updateView();

	}

	// 打开文件
	private void openFile(File f) {
		Intent intent = new Intent();
		// Passes the file to an app that handles ACTION_VIEW for its broad MIME type; NEW_TASK
		// starts that app in a separate task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEtype(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	// 判断文件类型
	private String getMIMEtype(File f) {
		String type;
		String fname = f.getName();
		String end = fname.substring(fname.lastIndexOf(".") + 1, fname.length())
				.toLowerCase();
		if (end.equals("mp3") || end.equals("wav") || end.equals("amr"))
			type = "audio";
		else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("bmp"))
			type = "image";
		else
			type = "*";
		type += "/*";
		return type;
	}

	// 调整当前目录
	private void browseTo(File directory) {
		// A directory becomes the current folder; a file is checked for size first, then for type.
		if (directory.isDirectory()) {
			currentDirectory = directory;
			updateView();
		} else if ( directory.length() < MAX_UPLOAD_SIZE) {
			boolean type = isAllowedType(directory);
			if (type) {
				// An accepted file's path is returned to the caller, and the picker closes.
				String file = directory.getPath();
				Intent it = new Intent();
				it.putExtra("FILE", file);
				setResult(RESULT_OK, it);
				finish();
			} else {
				String fname = directory.getName();
				String end = fname.substring(fname.lastIndexOf(".") + 1, fname
						.length());
				new AlertDialog.Builder(this).setIcon(R.drawable.warning).setTitle(
						"添加失败").setMessage(
						"  很抱歉，目前暂不支持." + end + "类型的文件。"+
						"允许上传文件的类型为:(.bmp)(.amr) (.csv) (.doc) (.docm) (.docx) (.dot) (.dotx) (.gif) (.jpg) (.png)"+
						"(.pps) (.ppt) (.pptx) (.ppsx) (.rar) (.rtf) (.txt) (.xls) (.xlsx) (.zip)").setPositiveButton(
						"确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				updateView();
			}
		} else {
			Toast toast = Toast.makeText(this, "文件大于5M，添加失败", Toast.LENGTH_SHORT);
			toast.show();
			updateView();
		}
	}
	
	/**判断文件后缀是否符合
	 * @param directory
	 * @return
	 */
	private boolean isAllowedType(File directory) {
		boolean type;

		String fname = directory.getName();
		// Uses the same extension rule as getMIMEtype. A name without a dot is compared as a
		// whole, so it is rejected unless the whole name equals an allowed extension.
		String end = fname.substring(fname.lastIndexOf(".") + 1, fname.length()).toLowerCase();
		type = end.equals("rar") || end.equals("mp3") || end.equals("amr") || end.equals("zip") ||end.equals("jpg") 
		      || end.equals("bmp") || end.equals("png") || end.equals("doc") || end.equals("docx") || end.equals("docm") 
		      || end.equals("dot") || end.equals("xls") || end.equals("xlsx") || end.equals("csv") || end.equals("ppt") 
		      || end.equals("pps") || end.equals("pptx") || end.equals("ppsx") || end.equals("txt") || end.equals("rtf")
		      || end.equals("gif") || end.equals("dotx");
		return type;
	}

	// 调整文件上级目录
	private void upOneLevel() {
		// At the file system root getParent is null, so nothing happens.
		if (currentDirectory.getParent() != null)
			this.browseTo(currentDirectory.getParentFile());
	}

	// 更新数据
	private void updateView() {
		ArrayList<HashMap<String, Object>> mArrayList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> fileinfo;
		title.setText(currentDirectory.getPath());
		// listFiles returns null when the directory can't be read; that case is counted as zero
		// entries.
		File[] files = currentDirectory.listFiles();
		fileinfo = new HashMap<String, Object>();
		fileinfo.put("Name", "上一级目录");
		fileinfo.put("Icon", R.drawable.icon_last_director);
		mArrayList.add(fileinfo);
		int len = (files == null) ? 0 : files.length;
		for (int i = 0; i < len; i++) {
			fileinfo = new HashMap<String, Object>();
			final File file = files[i];
			fileinfo.put("Name", file.getName());
			if (file.isDirectory()) {
				fileinfo.put("Icon", R.drawable.icon_director);
			} else {
				fileinfo.put("Icon", R.drawable.icon_file);
			}
			mArrayList.add(fileinfo);
		}
		// An empty or unreadable folder gets a placeholder row with no icon.
		if (len == 0) {
			fileinfo = new HashMap<String, Object>();
			fileinfo.put("Name", "此目录没有文件");
			mArrayList.add(fileinfo);
		}
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, mArrayList,
				R.layout.fileselecter_listview_item, new String[] { "Name",
						"Icon" },
				new int[] { R.id.fileselecter_listview_item_name,
						R.id.fileselecter_listview_item_icon });
		this.setListAdapter(mSimpleAdapter);
	}

	// 监听
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Position 0 is the header that shows the path, so clicks on it are ignored; position 1 is
		// the parent row.
		if (position == 0) {

		} else if (position == 1) {
			upOneLevel();
		} else {
			TextView v = (TextView) view
					.findViewById(R.id.fileselecter_listview_item_name);
			// 拼接当前目录与所选项的名称
			String s = currentDirectory.getPath().endsWith("/") ? currentDirectory
					.getPath()
					: currentDirectory.getPath() + "/";
			// The name is joined to the current path with one slash. For example, /sdcard/ plus
			// a.txt gives /sdcard/a.txt, and /sdcard/docs plus a.txt gives /sdcard/docs/a.txt.
			String filePath = s + v.getText();
			File file = new File(filePath);
			browseTo(file);
		}
	}
}
