/*
 * Drives the Login screen under Robolectric against the stub Server and checks each outcome of a
 * login attempt. The outcomes are paid and unpaid accounts reaching Main, refusal for a bad
 * password or no network, saving and picking stored accounts, the registration link, update
 * download and its failure, suspend and resume, and session expiry. A successful login raises a
 * dialog that asks whether to save the account, and Main is only expected after that dialog is
 * answered. Server state such as user type or version is set before the screen opens or the button
 * is pressed. typeAndLogin and answer are static so ServiceTest can log in the same way.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenvora.actionblog_per.service.NoteService;
import cn.zenvora.actionblog_per.stub.Server;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	/**
	 * Fills both fields and presses login without settling or answering any dialog, so callers
	 * decide how the save prompt is answered.
	 */
	static Login typeAndLogin(String account, String password) {
		Login login = open(Login.class);
		((EditText) login.findViewById(R.id.login_edit_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
		return login;
	}

	/**
	 * Presses a button on the newest alert dialog, then settles so the effects of the click have
	 * run before the caller asserts.
	 */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	private static String text(Login login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	private static void assertOpens(Class<?> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	/**
	 * A refusal is checked four ways: the toast text, a shake animation on the form layout, the
	 * vibration length in milliseconds, and no screen started.
	 */
	private static void assertRefused(Login login, String message, long vibration) {
		assertEquals(message, toast());
		assertNotNull(login.findViewById(R.id.LinearLayout02).getAnimation());
		assertEquals(vibration, shadowOf((Vibrator) login.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNull(next(login));
	}

	@Test
	public void paidLoginOpensMainAndStartsService() {
		// The server reports user type "0" for this account, and the last assertion checks that
		// the protocol kept that value after login.
		Server.setUsertype("zhangsan", "0");
		Login login = typeAndLogin("zhangsan", "zs123");
		// The negative answer declines saving; only after this answer is Main expected to be
		// started along with NoteService.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertOpens(Main.class, next(login));
		assertOpens(NoteService.class, shadowOf(login).getNextStartedService());
		assertEquals("0", Manager.getProtocol().getUsertype());
	}

	@Test
	public void wrongPasswordOrNoNetworkIsRefused() {
		// A wrong password vibrates for 30 ms, while the no-network refusal below vibrates for 50
		// ms, so the two causes stay distinguishable.
		assertRefused(typeAndLogin("zhangsan", "bad"), "帐号或密码错误", 30);
		Login login = open(Login.class);
		// A null active network makes the device look offline; the fields are left empty, and the
		// refusal is still the network message.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login.findViewById(R.id.login_btn_login).performClick();
		assertRefused(login, "网络无法接通", 50);
	}

	@Test
	public void unpaidAccountIsToldOfTheFeeAndLogsIn() {
		Login login = typeAndLogin("lisi", "ls123");
		// The fee toast appears before the save prompt is answered, and the account still logs in
		// with user type "1".
		assertEquals(login.getString(R.string.info_fee), toast());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertOpens(Main.class, next(login));
		assertEquals("1", Manager.getProtocol().getUsertype());
	}

	@Test
	public void savedAccountIsFilledInAtNextStart() {
		typeAndLogin("lisi", "ls123");
		// The prompt is kept so that the second login can be shown to raise no new dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否保存帐号信息？", shadowOf(ask).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Saving must not write to the external storage path.
		assertFalse(new File("/sdcard/qznote/adata_per.xml").exists());
		Login login = open(Login.class);
		assertEquals("lisi", text(login, R.id.login_edit_account));
		assertEquals("ls123", text(login, R.id.login_edit_pwd));
		login.findViewById(R.id.login_btn_login).performClick();
		settle();
		// The same dialog is still the latest, so logging in with the filled-in account did not
		// ask to save again.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertOpens(Main.class, next(login));
	}

	@Test
	public void pickOrDeleteSavedAccount() {
		// The context is set directly because accounts are added before any screen has opened.
		Manager._context = RuntimeEnvironment.getApplication();
		Manager.addAccounts("lisi", "ls123");
		Manager.addAccounts("wangwu", "ww123");
		Login login = open(Login.class);
		login.findViewById(R.id.ImageButton02).performClick();
		Intent pick = next(login);
		assertOpens(GetAccountlist.class, pick);
		// The picker is built from the very intent Login started, so it receives whatever Login
		// passed.
		GetAccountlist list = Robolectric.buildActivity(GetAccountlist.class, pick).setup().get();
		ViewGroup rows = (ViewGroup) list.getWindow().getDecorView().findViewById(android.R.id.content);
		ViewGroup wangwu = row(rows, "wangwu");
		// In each row, child 1 deletes the account and hides the row, and child 0 (used below)
		// picks it.
		wangwu.getChildAt(1).performClick();
		assertEquals(View.GONE, wangwu.getVisibility());
		assertFalse(Manager.getAccounts().containsKey("wangwu"));
		row(rows, "lisi").getChildAt(0).performClick();
		assertTrue(list.isFinishing());
		// Delivers the picker's result code and intent to Login, which then fills both fields from
		// the picked account.
		shadowOf(login).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("lisi", text(login, R.id.login_edit_account));
		assertEquals("ls123", text(login, R.id.login_edit_pwd));
	}

	/**
	 * Depth-first search that returns the group directly holding a TextView with the given text,
	 * or null. Example: for a list of rows each holding a label and a button, it returns the row
	 * whose label matches, so getChildAt indexes within that row.
	 */
	private static ViewGroup row(ViewGroup v, String account) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View c = v.getChildAt(i);
			if (c instanceof TextView && ((TextView) c).getText().toString().equals(account))
				return v;
			if (c instanceof ViewGroup && row((ViewGroup) c, account) != null)
				return row((ViewGroup) c, account);
		}
		return null;
	}

	@Test
	public void registrationOpensInBrowser() {
		Login login = open(Login.class);
		// No prompt is expected when the screen opens, so any intent seen next comes from the
		// registration click.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		login.findViewById(R.id.login_sign).performClick();
		Intent web = next(login);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://m.noteapp.example/anreg.aspx", web.getDataString());
	}

	@Test
	public void newVersionIsDownloadedAndInstalled() throws Exception {
		// A higher server version makes the update prompt appear as soon as Login opens.
		Server.setVersion("2");
		Login login = open(Login.class);
		assertEquals("有新版本发布，是否下载更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_NEUTRAL);
		Intent[] install = new Intent[1];
		// The download runs off the main thread, so this polls for up to 5 s; the array holds the
		// intent because a lambda cannot assign a local variable.
		assertTrue(waitFor(() -> (install[0] = next(login)) != null, 5000));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The package is saved in the app's files directory, and the install intent points at it
		// through a file URI.
		File apk = login.getFileStreamPath("ActionBlog_m.apk");
		assertEquals("file://" + apk.getPath(), install[0].getDataString());
		assertEquals("ActionBlog stand-in apk\n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void suspendResumesAtNextStartAndExitAsksFirst() {
		// Back on Main answered negatively suspends the app: Main finishes, notification 0 is
		// posted and the UP flag is set. The next Login finishes at once, clears both, and goes
		// straight to Main.
		loginPaid();
		Main main = open(Main.class);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification running = shadowOf(nm).getNotification(0);
		assertEquals("行动力系统正在运行", running.tickerText);
		assertTrue(main.getSharedPreferences("PREFS_WORLD_WRITABLE", 0).getBoolean("UP", false));
		Login login = open(Login.class);
		assertTrue(login.isFinishing());
		assertNull(shadowOf(nm).getNotification(0));
		assertFalse(login.getSharedPreferences("PREFS_WORLD_WRITABLE", 0).getBoolean("UP", true));
		assertOpens(Main.class, next(login));
		main = open(Main.class);
		main.findViewById(R.id.main_exit).performClick();
		settle();
		// Exit only asks first; Main keeps running until the positive answer.
		assertFalse(main.isFinishing());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void timedOutSessionReturnsToLogin() {
		loginPaid();
		// Once the server expires sessions, Main is expected to notice within 3 s and send the
		// user back to Login.
		Server.expireSessions();
		Main main = open(Main.class);
		assertTrue(waitFor(main::isFinishing, 3000));
		assertOpens(Login.class, next(main));
	}

	@Test
	public void unreadableAccountFileStillLetsTheUserLogIn() throws Exception {
		File accounts = new File(RuntimeEnvironment.getApplication().getFilesDir(), "adata_per.xml");
		// The account file holds truncated JSON, and login must still reach Main.
		Files.write(accounts.toPath(), "{\"lisi\":".getBytes("UTF-8"));
		Login login = typeAndLogin("lisi", "ls123");
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertOpens(Main.class, next(login));
	}

	@Test
	public void failedDownloadIsNotInstalledAndIsShown() throws Exception {
		Server.setVersion("2");
		Login login = open(Login.class);
		// An older package is already present, so the test can show that a failed download does
		// not install it.
		Files.write(login.getFileStreamPath("ActionBlog_m.apk").toPath(), "old".getBytes("UTF-8"));
		ProxySelector system = ProxySelector.getDefault();
		int down;
		// Binding port 0 picks a free port; once the socket closes nothing listens there, so
		// connections through it are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			down = closed.getLocalPort();
		}
		// Sending all proxied traffic to the dead port makes the download fail.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", down))); // the network is down
		try {
			answer(DialogInterface.BUTTON_NEUTRAL);
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(waitFor(() -> "新版本下载失败".equals(toast()), 5000));
			settle();
			// After the failure toast, the progress dialog must be closed and no install screen
			// started.
			assertFalse(progress.isShowing());
			assertNull(next(login));
		} finally {
			// The default selector is restored so other tests reach the stub server again.
			ProxySelector.setDefault(system);
		}
	}
}
