/*
 * Static helpers shared by the screens: one lazily created protocol object, a network check, a
 * one-button alert, vibration, and an account store. Accounts are kept as a JSON object mapping
 * each name to its password string, in a file under the app's private files folder. An activity
 * must set _context before any account or no-argument network call, because the file path and
 * system service are reached through it. Each account operation reads the whole file, changes the
 * object and writes it back, with nothing cached between calls.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import cn.zenvora.actionblog_per.protocol.IProtocol;
import cn.zenvora.actionblog_per.protocol.Protocol;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class Manager {
	public static Context _context = null;
	/**
	 * Created on the first getProtocol call and reused after that.
	 */
	private static Protocol protocol = null;
	// the account file, kept in the app's private folder (_context.getFilesDir())
	private static String xmlpath = "adata_per.xml";
	/**
	 * Set by Login from the stored THEME preference.
	 */
	public static int theme;

	public static IProtocol getProtocol() {
		if (protocol == null)
			protocol = new Protocol();
		return protocol;
	}

	public static boolean isConnected() {
		return isConnected(_context);
	}

	// check if the network is available
	public static boolean isConnected(Context context) {

		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		if (info == null || !info.isAvailable()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shows a titled message whose single button only dismisses it.
	 */
	public static void dialog(Context con, String mes) {
		new AlertDialog.Builder(con).setTitle("提示").setMessage(mes).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();

					}
				}).create().show();
	}

	// 震动
	public static void Vibrate(int timeLen, Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// timeLen is the vibration length in milliseconds.
		vibrator.vibrate(timeLen);
	}

	public static Hashtable<String, String> getServiceAccounts() {
		return getAccounts();
	}

	/**
	 * Returns an empty table when the file is missing, empty or holds {}, and returns null when
	 * reading or parsing fails, so callers can tell a failure apart from having no accounts.
	 */
	public static Hashtable<String, String> getAccounts() {
		Hashtable<String, String> users = new Hashtable<String, String>();

		File file = new File(_context.getFilesDir(), xmlpath);

		if (file.exists() == false) {
			return users;
		}
		Log.v("the  adata_per file is exit,read it");
		if (file.length() > 0)
			try {// 将帐号文件的数据读到变量AppData中

				FileReader fr = new FileReader(file);
				// The file is read with a single read into a buffer sized from its length.
				char[] buf = new char[(int) file.length()];
				fr.read(buf);
				fr.close();
				JSONObject AppData = new JSONObject(new String(buf));
				if (AppData.length() == 0)
					return users;
				for (Iterator<String> it = AppData.keys(); it.hasNext();) {
					String name = it.next();
					String pasw = AppData.getString(name);
					users.put(name, pasw);
				}

			} catch (Exception e) {
				Log.v("read application data from file failed");
				e.printStackTrace();
				// hasSave treats this null as "not saved"; GetAccountlist and Login call keySet on
				// the returned table.
				return null;
			}
		return users;
	}

	public static void addAccounts(String userName, String userPassword) {
		// put data to the account file
		// 输出部分
		File file = new File(_context.getFilesDir(), xmlpath);
		// Writes {} first so the read-and-parse step below always finds a JSON object.
		if (!file.exists()) {
			try {// 创建空的帐号文件

				FileWriter fw = new FileWriter(file);
				JSONObject AppData = new JSONObject();

				fw.write(AppData.toString());
				fw.flush();
				fw.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {// 将帐号文件的数据读到变量AppData中，加入帐号后写回

			FileReader fr = new FileReader(file);
			char[] buf = new char[(int) file.length()];
			fr.read(buf);
			fr.close();
			JSONObject AppData = new JSONObject(new String(buf));

			// put replaces the stored password when the name already exists, so saving a name
			// twice keeps only the newer value.
			AppData.put(userName, userPassword);
			FileWriter fw = new FileWriter(file);
			fw.write(AppData.toString());
			fw.flush();
			fw.close();
		} catch (Exception e) {
			Log.v("read application data from file failed");
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the file without the given name; a name that is not in the file leaves its contents
	 * as they were, and a missing file is only logged.
	 */
	public static void delAccounts(String username) {
		File file = new File(_context.getFilesDir(), xmlpath);

		if (file.exists()) {

			try {

				FileReader fr = new FileReader(file);
				char[] buf = new char[(int) file.length()];
				fr.read(buf);
				fr.close();
				JSONObject AppData = new JSONObject(new String(buf));
				AppData.remove(username);

				FileWriter fw = new FileWriter(file);
				fw.write(AppData.toString());
				fw.flush();
				fw.close();
				Log.d("sucess");
			} catch (Exception e) {
				Log.v("read application data from file failed");
				e.printStackTrace();
			}
		} else {
			Log.d("is not exsit!");
		}
	}

	/**
	 * Reads the account file again on every call; a read failure counts as not saved.
	 */
	public static boolean hasSave(String name) {
		Hashtable<String, String> accounts = getAccounts();
		if (accounts != null && accounts.containsKey(name)) {
			Log.v("the  adata_per file read success!");
			return true;
		} else {
			return false;
		}
	}
}
