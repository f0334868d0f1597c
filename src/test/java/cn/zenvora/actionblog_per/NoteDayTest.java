/*
 * Tests NoteDay: actions grouped by area in an ExpandableListView with counts in the group titles,
 * stars by level, menu items that expand, collapse or add, and a child tap that opens
 * InfoDayaction. Swipes on the date title move a day back or forward by finishing the screen and
 * starting another, and a long press opens a date picker. Helpers build group and child views
 * straight from the adapter, and synthesise touch streams with chosen timings.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoDayaction;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NoteDayTest extends AppTest {

	/** Stores a day action of the logged-in user (area type, level 低/中/高) through the app's protocol. */
	static void action(String type, String level, String date, String text) {
		// The area type chooses the group; start and end dates are the same, from 9:5 to 10:5.
		assertTrue(Manager.getProtocol().AddDayNote(level, type, "", date, date, "9:5", "10:5", "0", "0", "0", "", "",
				"0", "1", "", text, "", "", "", "", "", "1", "", "", ""));
	}

	static View child(ExpandableListView l, int g, int c) {
		// Asks the adapter for a new child view, so the row reflects current data.
		return l.getExpandableListAdapter().getChildView(g, c, false, null, l);
	}

	static String row(ExpandableListView l, int g, int c) {
		return ((TextView) child(l, g, c).findViewById(R.id.Note)).getText().toString();
	}

	static int star(ExpandableListView l, int g, int c) {
		return shadowOf(((ImageView) child(l, g, c).findViewById(R.id.Star)).getDrawable()).getCreatedFromResId();
	}

	static String title(ExpandableListView l, int g) {
		View v = l.getExpandableListAdapter().getGroupView(g, false, null, l);
		return ((TextView) v.findViewById(R.id.text1)).getText().toString();
	}

	/** Taps a row of the list; returns the screen it started. */
	static Intent click(Activity a, ExpandableListView l, int g, int c) {
		// The group is expanded first because a collapsed group's children have no flat list
		// position to click.
		l.expandGroup(g);
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
		settle();
		return next(a);
	}

	/** A quick swipe across the view: direction 1 to the right, -1 to the left. */
	static void fling(View v, float direction) {
		// Sends down, move and up 10 ms apart at x = 200, 200 + 100d and 200 + 200d. For direction
		// 1 that is 200, 300 and 400 within 20 ms, a fast swipe to the right.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 200 + direction * 100 * i, 10, 0));
	}

	static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
		// Only a down event is sent; two seconds of looper time pass the long-press timeout with
		// the finger still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void dayListsActionsByAreaSwipesPicksDateExpandsAddsAndOpens() {
		loginPaid();
		action("2", "高", day(0), "陪父母吃饭");
		action("0", "中", day(0), "写周报");
		action("5", "低", day(-1), "跑步");
		NoteDay d = open(NoteDay.class);
		ExpandableListView l = d.findViewById(R.id.note_day_ExpandableListView);
		// Seven area groups exist whether or not they hold actions, and each title shows its
		// action count for today.
		assertEquals(7, l.getExpandableListAdapter().getGroupCount());
		assertEquals("事业 (1)", title(l, 0));
		assertEquals("家庭 (1)", title(l, 2));
		assertEquals("健康 (0)", title(l, 5));
		assertEquals("陪父母吃饭", row(l, 2, 0));
		assertEquals(R.drawable.star_3, star(l, 2, 0));
		assertEquals(R.drawable.star_2, star(l, 0, 0));
		// Menu item 1 expands every group, item 2 collapses them, and item 0 adds an action dated
		// today.
		shadowOf(d).clickMenuItem(1);
		for (int g = 0; g < 7; g++)
			assertTrue(l.isGroupExpanded(g));
		shadowOf(d).clickMenuItem(2);
		for (int g = 0; g < 7; g++)
			assertFalse(l.isGroupExpanded(g));
		shadowOf(d).clickMenuItem(0);
		Intent add = next(d);
		assertEquals(InfoDayaction.class.getName(), add.getComponent().getClassName());
		assertEquals(day(0), add.getStringExtra("sdate"));
		Intent opened = click(d, l, 2, 0);
		assertEquals(InfoDayaction.class.getName(), opened.getComponent().getClassName());
		assertEquals("陪父母吃饭", opened.getStringExtra("proceeding"));
		assertNotNull(opened.getStringExtra("id"));
		TextView date = d.findViewById(R.id.note_day_title_date);
		assertTrue(date.getText().toString().startsWith(day(0)));
		// A right swipe finishes this day and starts the previous one, whose area 5 group holds
		// yesterday's action.
		fling(date, 1);
		assertTrue(d.isFinishing());
		NoteDay y = open(NoteDay.class, next(d));
		assertEquals("跑步", row((ExpandableListView) y.findViewById(R.id.note_day_ExpandableListView), 5, 0));
		fling(y.findViewById(R.id.note_day_title_date), -1);
		assertEquals(day(0), next(y).getStringExtra("date"));
		longPress(y.findViewById(R.id.note_day_title_date));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based, so 1 means February; the 29th is valid in 2024, and
		// the date goes out as yyyy-MM-dd.
		picker.updateDate(2024, 1, 29);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2024-02-29", next(y).getStringExtra("date"));
	}
}
