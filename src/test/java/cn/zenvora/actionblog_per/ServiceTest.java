/*
 * Tests NoteService reminders, the offline write queue and the boot receiver. Reminder tests shift
 * the default time zone so that a minute begins six seconds from now, store actions relative to
 * that minute, start the service from the intent Login gave it, and advance the main looper to its
 * checks. The zone is restored after each test. Offline tests point the protocol at a dead port so
 * writes are queued, then check that the service sends them later under the user who wrote them.
 */
package cn.zenvora.actionblog_per;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.zenvora.actionblog_per.service.MyalertDialog;
import cn.zenvora.actionblog_per.service.NoteService;
import cn.zenvora.actionblog_per.service.SystemBroadcastReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {
	/**
	 * Captured per test instance before any shift, so the After method can restore it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static boolean add(String text, Date start, String remindtype) {
		// Both formats use the default zone, which remind has shifted, so stored times line up
		// with local minutes.
		String d = new SimpleDateFormat("yyyy-MM-dd").format(start), t = new SimpleDateFormat("H:m").format(start);
		return Manager.getProtocol().AddDayNote("中", "0", "", d, d, t, t, remindtype, "", "0", "", "0", "0", "", "", text,
				"", "", "", "", "", "", "", "", "");
	}

	private static Login loginScreen(String account, String password, int save) {
		Login login = LoginTest.typeAndLogin(account, password);
		LoginTest.answer(save);
		return login;
	}

	private static void startService(Login login) throws Exception {
		// The static started flag is reset by reflection so the service runs its startup again in
		// each test.
		Field started = NoteService.class.getDeclaredField("started");
		started.setAccessible(true);
		started.set(null, false);
		Robolectric.buildService(NoteService.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
	}

	private static void tick(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/**
	 * Moves the zone so that a minute starts 6 s from now, adds the actions (text, start in minutes from then,
	 * remindtype) as zhangsan, logs in saving the account, and runs NoteService to its first check after that minute.
	 */
	private static Notification remind(Object... actions) throws Exception {
		Login login = loginScreen("zhangsan", "zs123", DialogInterface.BUTTON_POSITIVE);
		// due is now cut to a whole second plus 6 s, and offset is due's distance into its minute.
		// Example: 12 345 ms into a minute gives due at 18 000 ms and offset 18 000, so a zone 18
		// s behind makes due fall exactly on a local minute.
		long due = System.currentTimeMillis() / 1000 * 1000 + 6000, offset = due % 60000;
		TimeZone.setDefault(new SimpleTimeZone((int) -offset, String.format("GMT-00:00:%02d", offset / 1000)));
		for (int i = 0; i < actions.length; i += 3)
			assertTrue(add((String) actions[i], new Date(due + 60000L * (Integer) actions[i + 1]), (String) actions[i + 2]));
		startService(login);
		// Waits on the real clock until due has passed, then advances 30 s of looper time to the
		// first check.
		assertTrue(waitFor(() -> System.currentTimeMillis() > due, 7000));
		tick(Duration.ofSeconds(30));
		return shown();
	}

	/** The reminder notification now shown, under NoteService's one id. */
	private static Notification shown() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(778899);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void dueReminderIsNotifiedAndOpensThePopup() throws Exception {
		Notification n = remind("给客户打电话", 5, "2");
		assertEquals("给客户打电话", text(n));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MyalertDialog.class.getName(), open.getComponent().getClassName());
		MyalertDialog popup = Robolectric.buildActivity(MyalertDialog.class, open).setup().get();
		assertEquals("计划5分钟后进行:", ((TextView) popup.findViewById(R.id.alertdialog_title)).getText().toString());
		assertEquals("给客户打电话", ((TextView) popup.findViewById(R.id.alertdialog_text)).getText().toString());
		shadowOf(popup).clickMenuItem(0);
		assertEquals("ring", popup.getSharedPreferences("PREFS_WORLD_WRITABLE", 0).getString("REMIND", null));
		shadowOf(popup).clickMenuItem(1);
		assertEquals("vibrate", popup.getSharedPreferences("PREFS_WORLD_WRITABLE", 0).getString("REMIND", null));
	}

	@Test
	public void onlyDueRemindersFireEarliestFirst() throws Exception {
		// The first check shows the action starting five minutes after due, and the next check 30
		// s later shows the other action starting at that time.
		Notification n = remind("一分钟后", 6, "2", "不提醒", 0, "0", "已过", 4, "2", "到时", 5, "2", "同时到", 5, "2");
		assertEquals("到时", text(n));
		tick(Duration.ofSeconds(30));
		assertEquals("同时到", text(shown()));
	}

	@Test
	public void offlineWriteIsQueuedAndSentLaterAsItsUser() throws Exception {
		loginScreen("lisi", "ls123", DialogInterface.BUTTON_NEGATIVE);
		// The server address is swapped for a dead port, so the write fails and is queued.
		String server = DownloadFile.downloadurl;
		try (ServerSocket closed = new ServerSocket(0)) {
			DownloadFile.downloadurl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		try {
			assertFalse(add("离线记下", new Date(), "0"));
		} finally {
			DownloadFile.downloadurl = server;
		}
		File submits = new File(RuntimeEnvironment.getApplication().getFilesDir(), "submits.xml");
		// The queue is kept in the app's files directory, not external storage, and each entry
		// records the user, password, method and URL-encoded fields.
		assertFalse(new File("/sdcard/submits.xml").exists());
		String queued = new String(Files.readAllBytes(submits.toPath()), "UTF-8");
		assertTrue(queued, queued.contains("userName=\"lisi\" userPasw=\"ls123\" url=\"AddDayNote\""));
		assertTrue(queued, queued.contains("proceeding=" + URLEncoder.encode("离线记下", "UTF-8")));
		// The service runs as another user, yet sends the queued write as its writer: the current
		// user's unfinished list stays empty, and the writer's holds the action.
		startService(loginScreen("zhangsan", "zs123", DialogInterface.BUTTON_NEGATIVE));
		tick(Duration.ofMinutes(10));
		assertFalse(submits.exists());
		assertTrue(Manager.getProtocol().GetUnfinish().isEmpty());
		login("lisi", "ls123", "1");
		assertEquals("离线记下", Manager.getProtocol().GetUnfinish().get(0).get("proceeding"));
	}

	@Test
	public void bootBroadcastReachesTheReceiver() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		Context app = RuntimeEnvironment.getApplication();
		// The manifest must route the boot broadcast to this receiver.
		assertEquals(SystemBroadcastReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver logs each broadcast it gets under the tag "ad".
		assertTrue(ShadowLog.getLogsForTag("ad").stream().anyMatch(l -> l.msg.equals("receive a broadcast :" + Intent.ACTION_BOOT_COMPLETED)));
	}

	@Test
	public void queuedWriteWaitsWhileTheServerIsUnreachable() throws Exception {
		startService(loginScreen("zhangsan", "zs123", DialogInterface.BUTTON_NEGATIVE));
		String server = DownloadFile.downloadurl;
		try (ServerSocket closed = new ServerSocket(0)) {
			DownloadFile.downloadurl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		try {
			assertFalse(add("服务器停了", new Date(), "0"));
			// Ten minutes of retries with the server down must keep the write queued; once the
			// address is restored, the next ten minutes deliver it.
			tick(Duration.ofMinutes(10));
		} finally {
			DownloadFile.downloadurl = server;
		}
		tick(Duration.ofMinutes(10));
		assertEquals("服务器停了", Manager.getProtocol().GetUnfinish().get(0).get("proceeding"));
	}
}
