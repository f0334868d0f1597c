package cn.zenvora.actionblog_per;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoDayaction;
import cn.zenvora.actionblog_per.stub.Server;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static cn.zenvora.actionblog_per.NoteDayTest.action;
import static cn.zenvora.actionblog_per.NoteDayTest.day;
import static org.junit.Assert.*;

public class UnfinishedTest extends AppTest {

	private static int rows(ListView l) {
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	private static String note(ListView l, int row) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.Note)).getText().toString();
	}

	/** Long-presses a row and taps one of the options of its dialog. */
	private static void option(ListView l, int row, int button) {
		assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(row, null, l), row, row));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(button).performClick();
		settle();
	}

	@Test
	public void listsOwnUnfinishedGoesToDayDeletesSetsDoneAndOpens() {
		login("lisi", "ls123", "1");
		action("0", "高", day(0), "李四的事");
		loginPaid();
		action("1", "高", day(-1), "交房租");
		action("3", "低", day(0), "背单词");
		ActionUnfinished a = open(ActionUnfinished.class);
		ListView l = a.findViewById(R.id.list_unfinished);
		assertEquals(2, rows(l));
		assertEquals("背单词", note(l, 0));
		assertEquals("交房租", note(l, 1));
		option(l, 1, R.id.main_item_dialog_currentday);
		Intent day = next(a);
		assertEquals(NoteDay.class.getName(), day.getComponent().getClassName());
		assertEquals(day(-1), day.getStringExtra("date"));
		option(l, 1, R.id.main_item_dialog_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals(1, rows(l));
		assertEquals("背单词", note(l, 0));
		l.performItemClick(null, 0, 0);
		Intent opened = next(a);
		assertEquals(InfoDayaction.class.getName(), opened.getComponent().getClassName());
		assertEquals("背单词", opened.getStringExtra("proceeding"));
		option(l, 0, R.id.main_item_dialog_setfinish);
		assertEquals(0, rows(l));
	}

	private static int rowsAfterTwoLoads(int period) {
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_WORLD_WRITABLE", Context.MODE_PRIVATE).edit()
				.putInt("UNFINISHTIME", period).commit();
		open(ActionUnfinished.class);
		return rows((ListView) open(ActionUnfinished.class).findViewById(R.id.list_unfinished));
	}

	@Test
	public void actionsOlderThanTheSetPeriodAreSetDone() {
		loginPaid();
		action("0", "低", day(-2), "旧事");
		assertEquals(1, rowsAfterTwoLoads(1));
		assertEquals(0, rowsAfterTwoLoads(0));
	}

	@Test
	public void failedDeleteKeepsTheRowAndItsEntry() {
		loginPaid();
		action("0", "低", day(0), "背单词");
		ActionUnfinished a = open(ActionUnfinished.class);
		ListView l = a.findViewById(R.id.list_unfinished);
		Server.expireSessions();
		option(l, 0, R.id.main_item_dialog_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		l.performItemClick(null, 0, 0);
		assertEquals("背单词", next(a).getStringExtra("proceeding"));
	}
}
