/*
 * Tests the Material screen's tabs and download, the article view and the quick note pad. rows
 * reads the "ItemText" entry of each adapter item map, so tab contents are compared as plain
 * values. The note pad is reached from the options menu of both the article and Material screens,
 * and a saved note is checked as today's action.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.ContentShow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static cn.zenvora.actionblog_per.DayActionTest.today;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowRealTabActivity.class)
public class MaterialTest extends AppTest {

	static ContentShow article(String id) {
		// The article screen is opened with an article id and the "source" type.
		return open(ContentShow.class, new Intent().putExtra("id", id).putExtra("type", "source"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<Object> rows(ListView lv) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++)
			rows.add(((Map<?, ?>) lv.getItemAtPosition(i)).get("ItemText"));
		return rows;
	}

	@Test
	public void fourTabsThenDownloadAndOpenOne() {
		loginPaid();
		Material m = open(Material.class);
		TabHost tabs = m.getTabHost();
		ListView lv = m.findViewById(R.id.res_lv);
		String[] first = { "轻松一刻：闹钟", "图片：日出", "心灵驿站：慢下来", "励志人生：每天一小步" };
		List<Object> opening = rows(lv);
		// Tabs 1 to 3 are visited, then tab 0 again, each checked by its first row; the list then
		// matches what was shown at opening.
		for (int t : new int[] { 1, 2, 3, 0 }) {
			tabs.setCurrentTab(t);
			assertEquals(first[t], rows(lv).get(0));
		}
		assertEquals(opening, rows(lv));
		lv.performItemClick(null, 1, 1);
		File got = new File("/sdcard/qznote/MyDownload/jihua.txt");
		long size = new File("stubs/data/res/jihua.txt").length();
		// Tapping row 1 downloads a file; the test waits until its size equals the source file and
		// a viewer intent has been started.
		assertTrue(waitFor(() -> got.length() == size && shadowOf((Activity) m).peekNextStartedActivity() != null, 5000));
		Intent view = next(m);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(got.getPath(), view.getData().getPath());
	}

	@Test
	public void articleShowsTitleAndTextOrRefusal() {
		loginPaid();
		ContentShow a = article("352");
		assertEquals("海边", text(a, R.id.tv_title));
		assertEquals("海浪一遍一遍地拍着礁石。", text(a, R.id.tv_conshow));
		// An unknown id shows the refusal message in the title instead of an article.
		assertEquals("很抱歉，文章含有非法字符无法正常显示！", text(article("999"), R.id.tv_title));
	}

	@Test
	public void quickNoteSavedAsTodaysAction() {
		loginPaid();
		for (Activity from : new Activity[] { article("131"), open(Material.class) }) {
			from.openOptionsMenu();
			assertEquals(NotePad.class.getName(), next(from).getComponent().getClassName());
		}
		NotePad p = open(NotePad.class);
		// With empty text, saving does nothing: the pad stays open and today has no action.
		p.findViewById(R.id.pad_to_day).performClick();
		settle();
		assertFalse(p.isFinishing());
		assertNull(today());
		((EditText) p.findViewById(R.id.notepad_text)).setText("买牛奶");
		p.findViewById(R.id.pad_to_day).performClick();
		// With text, saving shows the toast, closes the pad and stores the text as today's action.
		assertEquals("保存成功！", toast());
		assertTrue(p.isFinishing());
		assertEquals("买牛奶", today().get(0).get("proceeding"));
	}
}
