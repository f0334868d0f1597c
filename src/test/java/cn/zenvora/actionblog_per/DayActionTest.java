/*
 * Robolectric tests of the InfoDayaction editor for day actions. They cover creating an action
 * through its pickers, append-only edits that get a stamp, sharing, delete confirmation, swiping
 * between actions, location from GPS fixes and the options-menu grid. The helpers open the editor
 * with intent extras, drive its rows and the dialogs they raise, and read results back through
 * Manager.getProtocol().GetDay for today. Each test logs in first, because what the editor allows
 * depends on the account.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoAnnualTarget;
import cn.zenvora.actionblog_per.add.InfoDayaction;
import cn.zenvora.actionblog_per.add.InfoMonthlyTarget;
import cn.zenvora.actionblog_per.add.InfoWeeklyGoal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DayActionTest extends AppTest {
	/**
	 * Regex for the stamp inserted between old and appended text, filled through String.format
	 * with a name: "" for one's own edits, "李四" for a shared user. It matches two newlines, a
	 * literal bracket holding the name and two digit pairs such as 05-12 08:30, then the client
	 * tag and a newline.
	 */
	static final String STAMP = "\n\n\\[%s\\d\\d-\\d\\d \\d\\d:\\d\\d\\]来自Android客户端 \n";

	/**
	 * Returns today's stored action rows; the tests expect null, not an empty list, when none
	 * exist.
	 */
	static ArrayList<Hashtable<String, String>> today() {
		return Manager.getProtocol().GetDay(day(0));
	}

	/**
	 * Opens a blank editor for today by passing day(0) as the sdate extra.
	 */
	static InfoDayaction add() {
		return open(InfoDayaction.class, new Intent().putExtra("sdate", day(0)));
	}

	/** Opens an action as Main does: every field of its row as an extra. */
	static InfoDayaction edit(Hashtable<String, String> row) {
		Intent i = new Intent();
		for (String k : row.keySet())
			i.putExtra(k, row.get(k));
		return open(InfoDayaction.class, i);
	}

	static void type(InfoDayaction a, String s) {
		((EditText) a.findViewById(R.id.edit)).setText(s);
	}

	static void save(InfoDayaction a) {
		a.findViewById(R.id.btn_save).performClick();
		settle();
	}

	static void newAction(String s) {
		InfoDayaction a = add();
		type(a, s);
		save(a);
	}

	/**
	 * Reads the text1 label inside the given row view, which is where the editor shows each picked
	 * value.
	 */
	static String text(InfoDayaction a, int row) {
		return ((TextView) a.findViewById(row).findViewById(R.id.text1)).getText().toString();
	}

	/**
	 * Clicks a row, then chooses the list item at the given index in the alert dialog that the
	 * click raised.
	 */
	static void pick(InfoDayaction a, int row, int item) {
		a.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static void time(InfoDayaction a, int row, int h, int m) {
		a.findViewById(row).performClick();
		// The row click is expected to have shown a TimePickerDialog as the latest dialog.
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(h, m);
		click(t, DialogInterface.BUTTON_POSITIVE);
	}

	static void assertLike(String regex, String s) {
		assertTrue(s, s.matches(regex));
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper runs work posted by the button handler, so the results can be
		// checked right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addActionWithPickers() {
		login("zhangsan", "zs123", "1");
		InfoDayaction a = add();
		type(a, "读书");
		save(a);
		// For the account logged in as zhangsan the save does nothing: the editor stays open and
		// no row is stored.
		assertFalse(a.isFinishing());
		assertNull(today());

		loginPaid();
		a = add();
		save(a);
		assertEquals("请输入行动内容！", toast());
		type(a, "读书");
		pick(a, R.id.daytype, 3);
		pick(a, R.id.dayremind, 2);
		pick(a, R.id.daylevel, 2);
		pick(a, R.id.dayrepeat, 1);
		time(a, R.id.daystime, 23, 30);
		// Picking a start time of 23:30 moves the end time to 23:59; the start is then reset so
		// the real times can be set.
		assertEquals("23:59", text(a, R.id.dayetime));
		time(a, R.id.daystime, 8, 30);
		time(a, R.id.dayetime, 10, 15);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		// The end date is set two days ahead; Calendar.MONTH and updateDate both count months from
		// zero, so the value is passed through unchanged.
		a.findViewById(R.id.dayedate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("学习", text(a, R.id.daytype));
		save(a);
		assertEquals("保存成功！", toast());
		assertTrue(a.isFinishing());
		Hashtable<String, String> r = today().get(0);
		assertEquals("读书", r.get("proceeding"));
		assertEquals(day(2), r.get("enddate"));
		// Hours are stored without a leading zero, as 8:30. Type, remind and repeat are stored as
		// item indices, but the level is stored as its label 高.
		assertEquals("8:30", r.get("starttime"));
		assertEquals("10:15", r.get("endtime"));
		assertEquals("3", r.get("type"));
		assertEquals("2", r.get("remindtype"));
		assertEquals("高", r.get("level"));
		assertEquals("1", r.get("repeattype"));
	}

	@Test
	public void editOwnOnlyAppendsStamped() {
		loginPaid();
		newAction("读书");
		InfoDayaction a = edit(today().get(0));
		// Replacing the text is refused with a toast and the stored row stays "读书".
		type(a, "写字");
		save(a);
		assertEquals("此内容只能追加！", toast());
		assertEquals("读书", today().get(0).get("proceeding"));
		// Text that keeps the old content as its prefix is accepted, and the stored text gets the
		// stamp with an empty name between the old part and 第二章.
		type(a, "读书 第二章");
		save(a);
		assertTrue(a.isFinishing());
		assertLike("读书" + String.format(STAMP, "") + "第二章", today().get(0).get("proceeding"));
	}

	@Test
	public void appendToActionSharedWithMe() {
		loginPaid();
		InfoDayaction a = add();
		type(a, "开会");
		share(a, "李");
		save(a);
		// lisi, with whom the action was shared, can append to it; the paid owner then reads it
		// back, with 李四 in the stamp.
		login("lisi", "ls123", "0");
		a = edit(today().get(0));
		type(a, "开会 我来订会议室");
		save(a);
		assertEquals("保存成功！", toast());
		loginPaid();
		assertLike("开会" + String.format(STAMP, "李四") + "我来订会议室", today().get(0).get("proceeding"));
	}

	@Test
	public void deleteAsksFirst() {
		loginPaid();
		newAction("读书");
		InfoDayaction a = edit(today().get(0));
		a.findViewById(R.id.btn_cancel).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定删除？", shadowOf(d).getMessage());
		// The action is removed only after the confirm button; then no row is left for today.
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertNull(today());
	}

	/**
	 * Sends down, move and up events 40 ms apart along y=10. For dx=-150 the touch goes from x=350
	 * through 200 to 50, a leftward swipe; a positive dx swipes rightward.
	 */
	static void fling(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200 - dx, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
	}

	@Test
	public void swipeToNextAndPreviousAction() {
		loginPaid();
		for (String s : new String[] { "一", "二", "三" })
			newAction(s);
		// The editor is opened on the middle of three actions, so both neighbours exist.
		InfoDayaction a = edit(today().get(1));
		fling(a.findViewById(R.id.daytitle), -150);
		// A leftward swipe starts the editor for the next action (三) and a rightward one the
		// previous (一); next(a) returns the intent that was started.
		assertEquals("三", next(a).getStringExtra("proceeding"));
		fling(a.findViewById(R.id.daytitle), 150);
		assertEquals("一", next(a).getStringExtra("proceeding"));
	}

	@Implements(Geocoder.class)
	public static class ShadowOneLineGeocoder {
		static String line;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, line);
			return List.of(a);
		}
	}

	/**
	 * Makes l the last known GPS location at the given latitude and a fixed longitude, and sets
	 * the address the shadow geocoder will return. The Location is returned so it can also be
	 * delivered as a live update.
	 */
	static Location fix(LocationManager lm, double lat, String address) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(116.3);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		ShadowOneLineGeocoder.line = address;
		return l;
	}

	@Test
	@Config(shadows = ShadowOneLineGeocoder.class)
	public void locationOfNewActionFromLastFix() {
		loginPaid();
		ActivityController<Setting_GPS> settings = Robolectric.buildActivity(Setting_GPS.class).setup();
		Setting_GPS g = settings.get();
		g.findViewById(R.id.gps_frequency).performClick();
		// Frequency item 2 is the choice that later shows up as a 30-minute request interval on
		// the location manager.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settings.pause(); // left for the editor, the settings screen stops its own location updates
		LocationManager lm = (LocationManager) g.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(lm, 39.9, "北京市海淀区中关村大街1号");
		// Opening a new editor takes the last fix right away: it shows the success toast and the
		// geocoded address in the daysdate row.
		InfoDayaction a = add();
		assertEquals("GPS刷新成功！", toast());
		assertEquals("北京市海淀区中关村大街1号", text(a, R.id.daysdate));
		assertEquals(30 * 60000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		fix(lm, 40.2, "北京市昌平区");
		// Clicking the location row reads the newer last-known fix again and shows its address.
		a.findViewById(R.id.daysdate).performClick();
		assertEquals("北京市昌平区", text(a, R.id.daysdate));
		// simulateLocation pushes a fix to the listeners registered on the manager, and idling
		// lets the editor handle it, so the row follows live updates.
		shadowOf(lm).simulateLocation(fix(lm, 40.5, "北京市延庆区"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京市延庆区", text(a, R.id.daysdate));
		type(a, "爬山");
		save(a);
		// The address saved with the action is the latest one shown, not the one from the first
		// fix.
		assertEquals("北京市延庆区", today().get(0).get("location"));
	}

	/**
	 * Opens the authorize popup, searches by name, checks the first result in the dialog and
	 * confirms it, adding that person to the action.
	 */
	static void share(InfoDayaction a, String name) {
		a.findViewById(R.id.dayauthorize).performClick();
		View p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) p.findViewById(R.id.txt_name)).setText(name);
		p.findViewById(R.id.btn_search).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(0);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void shareWithPeople() {
		loginPaid();
		InfoDayaction a = add();
		type(a, "开会");
		share(a, "李");
		share(a, "王");
		// Each chosen name is shown followed by a semicolon, in the order they were added.
		assertEquals("李四;王五;", text(a, R.id.dayauthorize));
		save(a);
		Hashtable<String, String> r = today().get(0);
		// Shared user ids are stored with a comma before each id and after the last one, here the
		// ids 2 and 3.
		assertEquals(",2,3,", r.get("authorizeid"));
		String shown = text(edit(r), R.id.dayauthorize);
		// Reopening from the stored row shows both names; their order is not checked.
		assertTrue(shown, shown.contains("李四") && shown.contains("王五"));
	}

	@Test
	public void menuGridsOpenTheirModules() {
		loginPaid();
		Map<String, Class<?>> modules = Map.of("日行动", NoteDay.class, "周目标", WeeklyGoal.class, "月目标", MonthlyTarget.class,
				"年目标", AnnualTarget.class, "人生蓝图", Blueprint.class, "未完成", ActionUnfinished.class, "资料共享", Material.class,
				"设置", Setting.class);
		// Five different screens are checked, and each must offer the same eight-item options
		// grid.
		Activity[] screens = { open(Blueprint.class), add(), open(InfoWeeklyGoal.class, new Intent().putExtra("sweek", "1")),
				open(InfoMonthlyTarget.class, new Intent().putExtra("mondate", "1")), open(InfoAnnualTarget.class) };
		for (Activity a : screens) {
			a.openOptionsMenu();
			GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
			for (int i = 0; i < 8; i++) {
				String label = (String) ((Map<?, ?>) grid.getItemAtPosition(i)).get("itemText");
				grid.performItemClick(null, i, i);
				// Every grid item except 退出 must start the Activity mapped to its label; 退出 must
				// instead show a confirm dialog titled 确认退出.
				if (label.equals("退出"))
					assertEquals("确认退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
				else
					assertEquals(label, modules.get(label).getName(), next(a).getComponent().getClassName());
			}
		}
	}

	@Test
	public void swipeToAnActionDeletedMeanwhileStays() {
		loginPaid();
		newAction("一");
		newAction("二");
		ArrayList<Hashtable<String, String>> t = today();
		InfoDayaction a = edit(t.get(0));
		// The neighbouring action is deleted straight through the protocol while its editor is
		// still open on the first one.
		assertTrue(Manager.getProtocol().DelDayNote(t.get(1).get("id")));
		fling(a.findViewById(R.id.daytitle), -150);
		// The swipe then starts nothing and the editor stays open, so a stale neighbour is not
		// opened.
		assertNull(next(a));
		assertFalse(a.isFinishing());
	}
}
