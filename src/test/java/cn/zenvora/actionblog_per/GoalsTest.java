/*
 * Robolectric tests of the week, month and year goal lists and their editors, run against one Kind
 * record per period that holds the Activity classes and view ids. Goals are added through the
 * list's first menu item, opened by clicking the first child of a group, appended to and deleted.
 * After each step the list controller is cycled so the shown groups can be checked. The title
 * swipe opens the adjacent period, new goals are offered only for the current month or year, and
 * an edit must be saved by a paid account and may only append text.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoAnnualTarget;
import cn.zenvora.actionblog_per.add.InfoMonthlyTarget;
import cn.zenvora.actionblog_per.add.InfoWeeklyGoal;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.zenvora.actionblog_per.NoteDayTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GoalsTest extends AppTest {
	/**
	 * Same stamp layout as the day actions, but with no name slot inside the brackets.
	 */
	private static final String STAMP = "\n\n\\[\\d\\d-\\d\\d \\d\\d:\\d\\d]来自Android客户端 \n";

	/**
	 * Ids for one goal period, in the order view, title, content, type, level and an optional time
	 * limit; limit is 0 when only five ids are given, as for YEAR.
	 */
	private static final class Kind {
		final Class<? extends Activity> list, editor;
		final int view, title, content, type, level, limit;

		Kind(Class<? extends Activity> list, Class<? extends Activity> editor, int... ids) {
			this.list = list;
			this.editor = editor;
			view = ids[0];
			title = ids[1];
			content = ids[2];
			type = ids[3];
			level = ids[4];
			limit = ids.length > 5 ? ids[5] : 0;
		}
	}

	private static final Kind WEEK = new Kind(WeeklyGoal.class, InfoWeeklyGoal.class, R.id.note_week_ExpandableListView,
			R.id.note_week_title_date, R.id.weekcontent, R.id.weektype, R.id.weeklevel, R.id.weektimelimit);
	private static final Kind MONTH = new Kind(MonthlyTarget.class, InfoMonthlyTarget.class, R.id.note_month_ExpandableListView,
			R.id.note_month_title_date, R.id.monthcontent, R.id.monthtype, R.id.monthlevel, R.id.monthtimelimit);
	private static final Kind YEAR = new Kind(AnnualTarget.class, InfoAnnualTarget.class, R.id.note_year_ExpandableListView,
			R.id.note_year_title_date, R.id.yearcontent, R.id.yeartype, R.id.yearlevel);

	/**
	 * Builds and fully sets up the list Activity, then settles so its loaded groups are in place
	 * before any assertion.
	 */
	private static ActivityController<? extends Activity> list(Kind k) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(k.list).setup();
		settle();
		return c;
	}

	private static ExpandableListView view(ActivityController<?> c, Kind k) {
		return c.get().findViewById(k.view);
	}

	/** Back from an editor: the list screen restarts. */
	private static void back(ActivityController<?> c) {
		// Cycling the same controller keeps the list view found earlier valid while its data is
		// reloaded.
		c.pause().stop().restart().resume();
		settle();
	}

	private static Menu menu(Activity a) {
		// RoboMenu is filled by onCreateOptionsMenu without showing anything, so item visibility
		// can be read directly.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	private static void pick(Activity a, int view, int item) {
		a.findViewById(view).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static Activity edit(ActivityController<?> c, Kind k, int group) {
		// Clicking child 0 of the group returns the intent the list would start, and the editor is
		// opened with it.
		return open(k.editor, click(c.get(), view(c, k), group, 0));
	}

	/** Adds a goal through the list's menu and its editor: type picker entry, level 高, the second time limit. */
	private static void add(ActivityController<?> c, Kind k, String text, int type) {
		// Menu item 0 is the new-goal entry; the editor is built from the intent the list then
		// started.
		shadowOf(c.get()).clickMenuItem(0);
		Activity e = Robolectric.buildActivity(k.editor, next(c.get())).setup().get();
		((EditText) e.findViewById(k.content)).setText(text);
		pick(e, k.type, type);
		pick(e, k.level, 2);
		// Only kinds with a time-limit row get that pick.
		if (k.limit != 0)
			pick(e, k.limit, 1);
		e.findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功！", toast());
		assertTrue(e.isFinishing());
	}

	private void addOpenAppendDelete(Kind k, float swipe, String nextDate) {
		loginPaid();
		ActivityController<?> c = list(k);
		ExpandableListView l = view(c, k);
		// Every goal list shows eight type groups, even when it is empty.
		assertEquals(8, l.getExpandableListAdapter().getGroupCount());
		assertTrue(menu(c.get()).getItem(0).isVisible());
		add(c, k, "读完三本书", 4);
		back(c);
		// Type item 4 places the goal in group 4, titled with a count of 1. Level item 2 shows the
		// star_3 drawable.
		assertEquals("家庭 (1)", title(l, 4));
		assertEquals("读完三本书", row(l, 4, 0));
		assertEquals(R.drawable.star_3, star(l, 4, 0));
		Activity e = edit(c, k, 4);
		// Time-limit item 1 reads back as 周二前 for week goals and 中旬 for month goals.
		if (k.limit != 0)
			assertEquals(k == WEEK ? "周二前" : "中旬", ((TextView) e.findViewById(k.limit).findViewById(R.id.text1)).getText().toString());
		((EditText) e.findViewById(k.content)).append("，再读一本");
		e.findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功！", toast());
		back(c);
		// The appended text is stored with the stamp between the original text and the new part.
		assertTrue(row(l, 4, 0), row(l, 4, 0).matches("读完三本书" + STAMP + "，再读一本"));
		e = edit(c, k, 4);
		e.findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(e.isFinishing());
		back(c);
		assertEquals("家庭 (0)", title(l, 4));
		// The list Activity starts the adjacent period with its number in the "date" extra and
		// finishes itself.
		fling(c.get().findViewById(k.title), swipe);
		assertEquals(nextDate, next(c.get()).getStringExtra("date"));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void weekGoalsAddOpenAppendDeleteAndSwipe() {
		int w = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
		// A positive swipe value goes back one period. In week 1 the test swipes the other way and
		// expects week 2; for example, in week 10 it expects "9".
		addOpenAppendDelete(WEEK, w > 1 ? 1 : -1, String.valueOf(w > 1 ? w - 1 : w + 1));
	}

	/** Whether MonthlyTarget, opened as its swipe opens it, offers 新建月目标. */
	private static boolean offersNewMonthTarget(int year, int month) {
		Intent i = new Intent().putExtra("year", String.valueOf(year)).putExtra("date", String.valueOf(month));
		return menu(open(MonthlyTarget.class, i)).getItem(0).isVisible();
	}

	@Test
	public void monthTargetsAddOpenAppendDeleteAndSwipeAddOnlyFromThisMonth() {
		Calendar now = Calendar.getInstance();
		// A negative swipe goes to the next month; Calendar.MONTH counts from zero, so +2 gives
		// the next month's number, as with 4 giving "6".
		addOpenAppendDelete(MONTH, -1, String.valueOf(now.get(Calendar.MONTH) + 2));
		// The new-goal entry is visible for the current month but hidden for the same month a year
		// earlier.
		assertTrue(offersNewMonthTarget(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1));
		assertFalse(offersNewMonthTarget(now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH) + 1));
	}

	@Test
	public void yearTargetsAddOpenAppendDeleteAndSwipeAddOnlyThisYear() {
		int y = Calendar.getInstance().get(Calendar.YEAR);
		addOpenAppendDelete(YEAR, 1, String.valueOf(y - 1));
		Activity last = open(AnnualTarget.class, new Intent().putExtra("date", String.valueOf(y - 1)));
		// Last year's screen is titled with its year and hides the new-goal entry.
		assertEquals("我的" + (y - 1) + "年目标", ((TextView) last.findViewById(R.id.note_year_title_date)).getText().toString());
		assertFalse(menu(last).getItem(0).isVisible());
	}

	@Test
	public void goalsAreGroupedByTypeAndSubtype() {
		loginPaid();
		for (Kind k : new Kind[] { WEEK, MONTH, YEAR }) {
			ActivityController<?> c = list(k);
			// Type items 0 to 7 each add one goal named after the list class and index, so each
			// group should hold exactly its own goal.
			for (int i = 0; i < 8; i++)
				add(c, k, k.list.getSimpleName() + i, i);
			// A fresh controller is built here so the list reloads all eight goals at once.
			ExpandableListView l = view(list(k), k);
			for (int i = 0; i < 8; i++) {
				assertEquals(1, l.getExpandableListAdapter().getChildrenCount(i));
				assertEquals(k.list.getSimpleName() + i, row(l, i, 0));
			}
		}
	}

	@Test
	public void editorsSaveOnlyForPaidAndOnlyAppendedText() {
		for (Kind k : new Kind[] { WEEK, MONTH, YEAR }) {
			loginPaid();
			ActivityController<?> c = list(k);
			add(c, k, "跑步", 3);
			c = list(k);
			login("zhangsan", "zs123", "1");
			Activity e = edit(c, k, 3);
			// Counts are taken so the checks below prove that the account logged in as zhangsan
			// gets no picker dialog, no toast and no save.
			int dialogs = ShadowDialog.getShownDialogs().size(), toasts = ShadowToast.shownToastCount();
			((EditText) e.findViewById(k.content)).append("每天");
			e.findViewById(k.type).performClick();
			e.findViewById(R.id.btn_save).performClick();
			assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
			assertEquals(toasts, ShadowToast.shownToastCount());
			assertFalse(e.isFinishing());
			loginPaid();
			e = edit(c, k, 3);
			((EditText) e.findViewById(k.content)).setText("散步");
			e.findViewById(R.id.btn_save).performClick();
			assertEquals("此内容只能追加！", toast());
			assertFalse(e.isFinishing());
			assertEquals("跑步", row(view(list(k), k), 3, 0));
		}
	}
}
