package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.zenvora.actionblog_per.stub.Server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the server stand-in started in-process, reset before each test; the app's files on
 * /sdcard removed after it. Helpers drive the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final boolean SDCARD = new File("/sdcard").exists();
	static final String[] FILES = { "/sdcard/qznote" };

	@Before
	public void startServer() {
		Server.start();
		Server.reset();
		// as on a device: /sdcard exists and is mounted (MyRecorder needs both)
		new File("/sdcard").mkdir();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void removeFiles() {
		for (String f : FILES)
			delete(new File(f));
		if (!SDCARD)
			new File("/sdcard").delete();
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** yyyy-MM-dd of today plus the given days. */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Logs the app's protocol in, as the Login screen does; "0" makes the account paid first. */
	static void login(String account, String password, String usertype) {
		Server.setUsertype(account, usertype);
		assertTrue(Manager.getProtocol().Login(account, password) != null);
	}

	static void loginPaid() {
		login("zhangsan", "zs123", "0");
	}

	/** Starts a screen and lets its loader threads post back. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return c.get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	/** Runs the main looper until background threads have had time to post back. */
	static void settle() {
		waitFor(() -> false, 300);
	}

	/** Runs the main looper until the condition holds (or the time in ms runs out); returns it. */
	static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return done.getAsBoolean();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The next screen that activity started, or null. */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
