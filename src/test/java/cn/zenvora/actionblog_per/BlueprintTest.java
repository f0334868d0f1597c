/*
 * Robolectric test of the Blueprint life-plan screen. It checks that the screen shows six area
 * groups of four horizon rows each, and that clicking a row while logged in as zhangsan opens no
 * dialog. After a paid login, it checks that a target typed into the dialog is saved and shown
 * only in the clicked row.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static cn.zenvora.actionblog_per.NoteDayTest.*;
import static org.junit.Assert.*;

public class BlueprintTest extends AppTest {

	/**
	 * Reads the target_note text of one child row; area picks the group and horizon picks the
	 * child.
	 */
	private static String goal(ExpandableListView l, int area, int horizon) {
		return ((TextView) child(l, area, horizon).findViewById(R.id.target_note)).getText().toString();
	}

	@Test
	public void sixAreasFourHorizonsAndOnlyPaidUsersEdit() {
		login("zhangsan", "zs123", "1");
		Blueprint b = open(Blueprint.class);
		ExpandableListView l = b.findViewById(R.id.note_life_ExpandableListView);
		String[] areas = { "事业", "财富", "家庭", "学习", "人脉", "健康" };
		assertEquals(6, l.getExpandableListAdapter().getGroupCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(areas[i], title(l, i));
			assertEquals(4, l.getExpandableListAdapter().getChildrenCount(i));
		}
		// Group 1's last horizon row starts with only its label and a colon, so no target has been
		// stored yet.
		assertEquals("（60岁以后）:", goal(l, 1, 3));
		click(b, l, 1, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		loginPaid();
		// A new Blueprint screen is opened after the paid login and its list is looked up again,
		// and the click goes to that instance.
		b = open(Blueprint.class);
		l = b.findViewById(R.id.note_life_ExpandableListView);
		click(b, l, 1, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.newedittext)).setText("存够首付");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("保存成功！", toast());
		assertEquals("（1-3年内）:存够首付", goal(l, 1, 0));
		// The same horizon in group 0 stays empty, so a save is kept apart by both area and
		// horizon.
		assertEquals("（1-3年内）:", goal(l, 0, 0));
	}
}
