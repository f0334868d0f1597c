/*
 * Login screen that also routes the app at startup. If the stored UP flag is set, it clears the
 * flag and notification 0 and goes straight to Main; otherwise it applies the saved theme and
 * pre-fills the first saved account. GetAccountlist can be opened to pick a different account. The
 * login button checks the network, calls the protocol's Login, and for user types "0" and "1"
 * moves on through login_ok, first offering to save new accounts. At creation it also asks the
 * protocol for a version string and offers to download and install a newer build through
 * installApk.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.zenvora.actionblog_per.service.NoteService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class Login extends Activity {

	// 在应用私有目录中，其他应用不能改写；安装程序须能读取，故为全局可读
	private static final String APKTEMP = "ActionBlog_m.apk";

	/**
	 * Used only to reset the UP flag back to false.
	 */
	private SharedPreferences.Editor prefsRemindEditor;
	long KeyPressTime;
	int theme;

	String username;
	Hashtable<String, String> users;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefsRemind = this.getSharedPreferences(
				"PREFS_WORLD_WRITABLE",
				MODE_PRIVATE);
		// When UP is true this launch only passes through to Main.
		boolean up = prefsRemind.getBoolean("UP", false);
		if (up) {
			((NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE))
					.cancel(0);// 清除通知

			prefsRemindEditor = prefsRemind.edit();
			prefsRemindEditor.putBoolean("UP", false);
			prefsRemindEditor.commit();

			Intent i = new Intent(this, Main.class);
			startActivity(i);
			finish();
		}
		// A theme of 1 selects Theme_bg and 0 selects Theme_Shelves; any other value keeps the
		// manifest theme. The value is copied to Manager.theme for other screens.
		theme = prefsRemind.getInt("THEME", 0);
		Manager.theme = theme;
		if (theme == 1)
			setTheme(R.style.Theme_bg);
		else if (theme == 0)
			setTheme(R.style.Theme_Shelves);

		// The theme is set before super.onCreate and setContentView so it applies to the inflated
		// views. super.onCreate must still run on the UP path, because Android throws if an
		// activity's onCreate skips it.
		super.onCreate(savedInstanceState);
		if (up)
			return;// 已转到 Main，不再显示登录界面
		setContentView(R.layout.login);

		// Must be set before Manager.getAccounts, which resolves the account file through it.
		Manager._context = Login.this;

		users = Manager.getAccounts();

		// The stored value is split at ':' and only the text before the first colon goes into the
		// password field. For example, "pw" stays "pw" and "pw:x" becomes "pw". "First" here means
		// first in Hashtable iteration order.
		if (users != null && users.size() > 0) {

			((EditText) findViewById(R.id.login_edit_account))
					.setText((String) users.keySet().toArray()[0]);
			((EditText) findViewById(R.id.login_edit_pwd))
					.setText((users.get((String) users.keySet().toArray()[0]))
							.split(":")[0]);

			// The account picker button is wired only when at least one account is saved.
			ImageButton bt = (ImageButton) findViewById(R.id.ImageButton02);
			bt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int len = users.keySet().size();
					String[] items = new String[len];
					Boolean[] choose = new Boolean[len];
					for (int i = 0; i < len; i++) {
						items[i] = (String) users.keySet().toArray()[i];
						choose[i] = false;
					}

					Intent intent = new Intent();
					intent.setClass(Login.this, GetAccountlist.class);
					// Request code 0 matches the case handled in onActivityResult.
					startActivityForResult(intent, 0);
				}
			});
		}

		// Opens the registration page in the browser.
		findViewById(R.id.login_sign).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
					    Uri uri = Uri.parse("http://m.noteapp.example/anreg.aspx");
					    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					    startActivity(intent);
					}
				});
		
		

		Button LoginButton = (Button) findViewById(R.id.login_btn_login);
		LoginButton.setOnClickListener(new Button.OnClickListener() {
			@SuppressWarnings("unused")
			public void onClick(View v) {
				EditText edittext = (EditText) findViewById(R.id.login_edit_account);
				final String userName = edittext.getText().toString();
				EditText edittext1 = (EditText) findViewById(R.id.login_edit_pwd);
				final String passWord = edittext1.getText().toString();
				// When offline, the form shakes, a toast appears and the phone vibrates for 50 ms,
				// and no login request is sent.
				if (!Manager.isConnected(Login.this)) {

					Animation anim = AnimationUtils.loadAnimation(Login.this,
							R.anim.shake);
					findViewById(R.id.LinearLayout02).startAnimation(anim);

					Toast.makeText(Login.this, "网络无法接通", Toast.LENGTH_SHORT)
							.show();
					Manager.Vibrate(50, Login.this); // 震动

				} else {

					// A null result means the login was rejected, which leads to login_err.
					final Hashtable<String, String> result = Manager
							.getProtocol().Login(userName, passWord);
					if (result != null) {
						// Type "1" gets an extra notice and then goes on exactly like type "0";
						// for any other type the screen stays as it is with no message.
						if (Manager.getProtocol().getUsertype().equals("1")) {
							Toast.makeText(Login.this, R.string.info_fee,
									Toast.LENGTH_LONG).show();

						}
						if (Manager.getProtocol().getUsertype().equals("0")
								|| Manager.getProtocol().getUsertype().equals(
										"1")) {

							// A name already in the account file logs in at once. Otherwise both
							// dialog buttons end in login_ok, and "save" first writes the name and
							// password to the file.
							if (Manager.hasSave(userName)) {
								login_ok(result);
							} else {
								new AlertDialog.Builder(Login.this).setMessage(
										"是否保存帐号信息？").setPositiveButton("保存",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dlg,
													int which) {
												dlg.dismiss();

												Manager.addAccounts(userName,
														passWord);

												login_ok(result);

											}
										}).setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dlg,
													int which) {
												dlg.dismiss();

												login_ok(result);
											}
										}).create().show();
							}

						}
					} else
						login_err();

				}
			}			

		});
		// The version string is read as "<code>:...::<url>". For example, "12::u" gives newVersion
		// 12 from split(":")[0] and url "u" from split("::")[1].
		String str = Manager.getProtocol().GetVersion();
		if (str != null) {
			final String url = str.split("::")[1];
			int newVersion = Integer.valueOf(str.split(":")[0]);
			int curVersion = 0;

			try {
				// If the package lookup fails, curVersion stays 0, so any positive server version
				// triggers the prompt.
				curVersion = getPackageManager().getPackageInfo(
						"cn.zenvora.actionblog_per", 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (newVersion > curVersion) {
				new AlertDialog.Builder(this).setMessage("有新版本发布，是否下载更新？")
						.setNeutralButton("更新",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int which) {
										dlg.dismiss();
										installApk(url);
									}
								})

						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int which) {
										dlg.dismiss();
									}
								}).show();
			}
		}
	}

	/**
	 * Downloads the package on a background thread while showing a progress dialog, then opens it
	 * with the system installer. The local Signal object carries the dialog's cancel choice to the
	 * download thread, which checks it after each chunk.
	 */
	private void installApk(final String uri) {
		class Signal {
			boolean Continue;
		}
		final Signal signal = new Signal();
		signal.Continue = true;

		final ProgressDialog mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		mpDialog.setTitle("新版本");
		mpDialog.setIcon(R.drawable.icon);
		mpDialog.setMessage("正在下载新版本，请稍候");
		mpDialog.setProgress(0);
		mpDialog.setSecondaryProgress(0);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				signal.Continue = false;
				dialog.cancel();
			}

		});

		new Thread() {
			public void run() {
				InputStream is = null;
				FileOutputStream fos = null;
				try {

					int size = 0;
					URL url = new URL(uri);

					URLConnection conn = url.openConnection();

					// The length is -1 when the server does not report it, and that becomes the
					// bar's maximum.
					int totalSize = conn.getContentLength();
					mpDialog.setMax(totalSize);

					is = conn.getInputStream();// 得到文件输入流

					fos = openFileOutput(APKTEMP, MODE_WORLD_READABLE);

					byte[] buf = new byte[10240];
					int numread = 0;
					// read returns -1 at end of stream; a 0 would also end the loop.
					while ((numread = is.read(buf)) > 0) {
						size += numread;
						fos.write(buf, 0, numread);
						mpDialog.setProgress(size);
						// Returning here still runs the finally block, which closes both streams,
						// and it skips the install step.
						if (signal.Continue == false)
							return;
					}
					mpDialog.dismiss();
					mpDialog.dismiss();
				} catch (Exception e) {
					// 下载出错：告知用户，不安装残缺或旧的文件
					Log.v("error when download apk file");
					mpDialog.cancel();
					// The toast is posted through runOnUiThread because this code runs on the
					// download thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Login.this, "新版本下载失败", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				} finally {
					// 下载完成、取消或出错时都关闭流
					try {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					} catch (Exception ex) {
					}
				}

				// This point is reached only after the read loop ends normally, since cancel and
				// error both return earlier.
				File file = getFileStreamPath(APKTEMP);
				if (file.exists()) {

					Log.v("begin install");

					Intent i = new Intent(Intent.ACTION_VIEW);
					// A new task flag is set because the installer is launched from the worker
					// thread with an activity context that may already be finishing.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setDataAndType(Uri.parse("file://" + file.getPath()),
							"application/vnd.android.package-archive");
					startActivity(i);
				}
			}
		}.start();
		// The dialog is shown right after the thread starts, so its first progress updates may
		// arrive before it appears.
		mpDialog.show();
	}

	/**
	 * Finishes the login screen after starting Main, so Back does not return to it, and then
	 * starts NoteService.
	 */
	private void login_ok(Hashtable<String, String> result) {
		Log.v("Login successed");// 登陆成功

		Intent intent = new Intent();
		intent.setClass(Login.this, Main.class);
		startActivity(intent);// 切换界面
		finish();

		startService(new Intent(Login.this, NoteService.class));// 启动服务
	}

	/**
	 * Shakes the form, shows a wrong-credentials toast and vibrates for 30 ms.
	 */
	private void login_err() {
		Log.v("Login failed");

		Animation anim = AnimationUtils.loadAnimation(Login.this,
				R.anim.shake);
		findViewById(R.id.LinearLayout02).startAnimation(anim);

		Toast.makeText(Login.this, "帐号或密码错误", Toast.LENGTH_SHORT).show();
		Manager.Vibrate(30, Login.this); // 震动

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the picker was closed with Back or after its last account was deleted,
		// so the fields are left untouched. The password comes from the users table loaded in
		// onCreate, taking the text before the first ':'.
		if (data != null)
			switch (requestCode) {
			case 0: {
				String username = data.getStringExtra("user");
				((EditText) findViewById(R.id.login_edit_account))
						.setText(username);
				((EditText) findViewById(R.id.login_edit_pwd))
						.setText((users.get(username)).split(":")[0]);

			}

			}
	}
}
