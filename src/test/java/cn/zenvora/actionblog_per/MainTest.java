/*
 * Tests the Main home screen: the order and icons of today's list, the goal ticker and its pause,
 * the notice for a new shared action, page switching, the long-press options on the unfinished
 * page, the add and grid buttons, the ticker thread's lifetime and a failed delete. Notes are
 * created through IProtocol.AddDayNote with mostly fixed arguments, and a second user logs in on
 * its own Protocol so Manager's session is untouched. List rows are read by asking the adapter for
 * a new view. home waits until the latest dialog is no longer showing before tests touch the
 * screen.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.zenvora.actionblog_per.add.InfoDayaction;
import cn.zenvora.actionblog_per.protocol.IProtocol;
import cn.zenvora.actionblog_per.protocol.Protocol;
import cn.zenvora.actionblog_per.stub.Server;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {
	static final String TODAY = day(0);

	/** Keeps the last text drawn with drawText(String, ..): the ticker draws its lines so. */
	@Implements(Canvas.class)
	public static class Ticker extends ShadowLegacyCanvas {
		/**
		 * Static so tests can read what was drawn after the screen draws; it is never reset, so
		 * assertions use contains on the latest value.
		 */
		static String text = "";

		@Implementation
		protected void drawText(String s, float x, float y, Paint p) {
			// Only records the string; nothing is painted.
			text = s;
		}
	}

	/**
	 * Start and end times are the same; an empty share list stores share mode "0", otherwise "3"
	 * with the given list.
	 */
	static void add(IProtocol p, String level, String start, String time, String text, String share) {
		assertTrue(p.AddDayNote(level, "0", "", start, TODAY, time, time, "0", "", share.isEmpty() ? "0" : "3", share,
				"", "0", "", "", text, "", "", "", "", "", "", "", "", ""));
	}

	/**
	 * Logs in on a separate Protocol so notes can come from another user while Manager keeps the
	 * current session.
	 */
	static IProtocol lisi() {
		Protocol p = new Protocol();
		assertNotNull(p.Login("lisi", "ls123"));
		return p;
	}

	static Main home() {
		Main m = open(Main.class);
		// Polls up to 5 s for the latest dialog to close, so the list has been filled before it is
		// read.
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
		return m;
	}

	static View row(ListView lv, int i) {
		// A null convertView makes the adapter build a new row for each call, so rows reflect
		// current data.
		return lv.getAdapter().getView(i, null, lv);
	}

	static String note(View row) {
		return ((TextView) row.findViewById(R.id.Note)).getText().toString();
	}

	static int image(View v) {
		// Gives the drawable resource id an ImageView was set from, so icons can be compared by
		// id.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void todayListIsLatestFirstWithStarsAndOwnerEvenUnpaid() {
		// The user type "1" login shows that the list works for unpaid accounts too.
		login("zhangsan", "zs123", "1");
		add(Manager.getProtocol(), "低", day(-1), "23:0", "读书", "");
		add(Manager.getProtocol(), "中", TODAY, "9:5", "晨跑", "");
		add(lisi(), "低", TODAY, "8:0", "送货", ",1,");
		add(Manager.getProtocol(), "高", TODAY, "10:30", "开会", "");
		ListView lv = home().findViewById(R.id.list_day);
		// Expected order is latest start first: high 10:30, middle 9:5, the other user's shared
		// 8:0 with the owner's name in brackets, then yesterday's. Levels map high, middle and low
		// to three, two and one stars; a shared row shows the new-message icon instead.
		String[] notes = { "开会", "晨跑", "【李四】送货", "读书" };
		int[] stars = { R.drawable.star_3, R.drawable.star_2, R.drawable.newmsg, R.drawable.star_1 };
		assertEquals(4, lv.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(notes[i], note(row(lv, i)));
			assertEquals(stars[i], image(row(lv, i).findViewById(R.id.Xing)));
		}
		// The time column joins start and end with 至.
		assertEquals("10:30至10:30", ((TextView) row(lv, 0).findViewById(R.id.Time)).getText().toString());
	}

	@Test
	@Config(shadows = Ticker.class)
	public void tickerShowsTheChosenHorizonAndTapPausesIt() {
		loginPaid();
		String[] fields = { "shortterm", "middleterm", "longterm", "goal" };
		// All four horizons get a goal first, so each TARGETTYPE from 0 to 3 can be checked
		// against its own field.
		for (String f : fields)
			assertTrue(Manager.getProtocol().SetLifeNote("0", f, "", f + "目标"));
		Main m = null;
		for (int type = 0; type < 4; type++) {
			// commit writes synchronously, so the screen opened next reads the new type.
			RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_WORLD_WRITABLE", Context.MODE_PRIVATE).edit()
					.putInt("TARGETTYPE", type).commit();
			m = home();
			assertTrue(Ticker.text, Ticker.text.contains("事业目标:" + fields[type] + "目标  财富目标:"));
		}
		View ticker = m.findViewById(R.id.flipper);
		// The first tap pauses the ticker and the second resumes it; the invalidation flag is
		// cleared between two settles, so only redraws made after the tap has taken effect count.
		for (boolean running : new boolean[] { false, true }) {
			ticker.performClick();
			settle();
			shadowOf(ticker).clearWasInvalidated();
			settle();
			assertEquals(running, shadowOf(ticker).wasInvalidated());
		}
	}

	@Test
	public void newSharedActionIsNotifiedUntilOpened() {
		// The shared action exists before this login, so it is new when Main loads.
		add(lisi(), "高", TODAY, "8:0", "送货", ",1,");
		loginPaid();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Main m = home();
		assertEquals("您有1条新的共享任务！", shadowOf(nm).getAllNotifications().get(0).tickerText);
		ListView lv = m.findViewById(R.id.list_day);
		assertEquals(R.drawable.newmsg, image(row(lv, 0).findViewById(R.id.Xing)));
		lv.performItemClick(null, 0, 0);
		Intent info = next(m);
		assertEquals(InfoDayaction.class.getName(), info.getComponent().getClassName());
		assertEquals("送货", info.getStringExtra("proceeding"));
		// After the row is opened, clearing notifications and reloading shows that no notice
		// returns and the row shows its high-level star.
		nm.cancelAll();
		lv = home().findViewById(R.id.list_day);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(R.drawable.star_3, image(row(lv, 0).findViewById(R.id.Xing)));
	}

	@Test
	public void pagesSwitchAndComeBack() {
		loginPaid();
		Main m = home();
		ViewFlipper pages = m.findViewById(R.id.details);
		// Each step pairs a view id or the Back key code with the page id expected afterwards;
		// Back from the unfinished page or the grid page returns to the day page.
		int[][] steps = { { R.id.bottombar_main, R.id.linear_main }, { R.id.topbar_right, R.id.ll_day },
				{ R.id.bottombar_unfinished, R.id.ll_unfinish }, { KeyEvent.KEYCODE_BACK, R.id.ll_day },
				{ R.id.bottombar_main, R.id.linear_main }, { R.id.bottombar_unfinished, R.id.ll_unfinish },
				{ R.id.topbar_right, R.id.ll_day }, { R.id.bottombar_main, R.id.linear_main },
				{ KeyEvent.KEYCODE_BACK, R.id.ll_day } };
		for (int[] step : steps) {
			if (step[0] == KeyEvent.KEYCODE_BACK)
				m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				m.findViewById(step[0]).performClick();
			settle();
			assertEquals(step[1], pages.getCurrentView().getId());
		}
	}

	@Test
	public void unfinishedPageOpensDeletesFinishesAndGoesToDay() {
		loginPaid();
		add(Manager.getProtocol(), "低", TODAY, "8:0", "甲", "");
		add(Manager.getProtocol(), "低", TODAY, "9:0", "乙", "");
		add(Manager.getProtocol(), "低", day(-1), "10:0", "丙", "");
		Main m = home();
		m.findViewById(R.id.bottombar_unfinished).performClick();
		ListView lv = m.findViewById(R.id.list_unfinished);
		// The unfinished list is filled asynchronously, so the test waits for its adapter.
		assertTrue(waitFor(() -> lv.getAdapter() != null, 5000));
		// The latest of the three unfinished actions comes first.
		assertEquals("乙", note(row(lv, 0)));
		lv.performItemClick(null, 0, 0);
		Intent info = next(m);
		assertEquals(InfoDayaction.class.getName(), info.getComponent().getClassName());
		assertEquals("乙", info.getStringExtra("proceeding"));
		choose(lv, 0, R.id.main_item_dialog_delete);
		// The neutral button of the confirmation dialog carries out the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals("甲", note(row(lv, 0)));
		// Marking the remaining today action finished leaves only yesterday's action on the page.
		choose(lv, 0, R.id.main_item_dialog_setfinish);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("丙", note(row(lv, 0)));
		// The current-day option opens NoteDay at the action's own date, here yesterday.
		choose(lv, 0, R.id.main_item_dialog_currentday);
		Intent noteDay = next(m);
		assertEquals(NoteDay.class.getName(), noteDay.getComponent().getClassName());
		assertEquals(day(-1), noteDay.getStringExtra("date"));
		// The server agrees with the list: one unfinished action remains.
		assertEquals(1, Manager.getProtocol().GetUnfinish().size());
		assertEquals(2, Manager.getProtocol().GetDay(TODAY).size());
	}

	/**
	 * Calls the long-click listener directly, which must report the event handled, then picks an
	 * option and checks that the dialog closes.
	 */
	private static void choose(ListView lv, int position, int button) {
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, position), position, position));
		settle();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		options.findViewById(button).performClick();
		settle();
		assertFalse(options.isShowing());
	}

	@Test
	public void plusAddsAnActionForToday() {
		loginPaid();
		Main m = home();
		m.findViewById(R.id.bottombar_new).performClick();
		Intent add = next(m);
		assertEquals(InfoDayaction.class.getName(), add.getComponent().getClassName());
		assertEquals(TODAY, add.getStringExtra("sdate"));
	}

	@Test
	public void gridButtonsOpenTheirModules() {
		loginPaid();
		Main m = home();
		m.findViewById(R.id.bottombar_main).performClick();
		int[] buttons = { R.id.main_day, R.id.main_week, R.id.main_month, R.id.main_year, R.id.main_life,
				R.id.main_unfinish, R.id.main_resource, R.id.main_setting };
		Class<?>[] modules = { NoteDay.class, WeeklyGoal.class, MonthlyTarget.class, AnnualTarget.class, Blueprint.class,
				ActionUnfinished.class, Material.class, Setting.class };
		for (int i = 0; i < buttons.length; i++) {
			m.findViewById(buttons[i]).performClick();
			assertEquals(modules[i].getName(), next(m).getComponent().getClassName());
		}
	}

	/**
	 * Counts live threads whose stack has a frame in AnimText, which is how the ticker thread is
	 * found.
	 */
	static long tickers() {
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals(AnimText.class.getName()))).count();
	}

	@Test
	public void tickerThreadEndsWithTheScreen() {
		loginPaid();
		long before = tickers();
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		// Setup adds one ticker thread, and destroying the screen must end it within 1 s.
		assertTrue(waitFor(() -> tickers() == before + 1, 1000));
		c.pause().stop().destroy();
		assertTrue(waitFor(() -> tickers() == before, 1000));
	}

	@Test
	public void failedDeleteKeepsTheRowAndOtherKeysPass() {
		loginPaid();
		add(Manager.getProtocol(), "低", TODAY, "8:0", "甲", "");
		Main m = home();
		// Keys Main does not handle, such as volume, return false so the system still gets them.
		assertFalse(m.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		m.findViewById(R.id.bottombar_unfinished).performClick();
		ListView lv = m.findViewById(R.id.list_unfinished);
		assertTrue(waitFor(() -> lv.getAdapter() != null, 5000));
		// With sessions expired the server delete fails, and the row must stay in the list.
		Server.expireSessions();
		choose(lv, 0, R.id.main_item_dialog_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals(1, lv.getAdapter().getCount());
	}
}
