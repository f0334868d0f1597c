package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTest {

	@After
	public void grayTheme() {
		Manager.theme = 0;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_WORLD_WRITABLE", Context.MODE_PRIVATE);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog tap(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pick(Activity a, int row, int item) {
		shadowOf(tap(a, row)).clickOnItem(item);
		settle();
	}

	/** Picks an item of a Setting list and checks that it is shown, stored under key and shown again later. */
	static Setting choose(int row, int shown, int item, String key, String expected) {
		Setting s = open(Setting.class);
		pick(s, row, item);
		assertEquals(expected, text(s, shown));
		assertEquals(item, prefs().getInt(key, -1));
		assertEquals(expected, text(open(Setting.class), shown));
		return s;
	}

	@Test
	public void reminderIntervalIsChosenFromTheList() {
		choose(R.id.remindset, R.id.remindset_text, 2, "REMINDSET", "15分钟");
	}

	@Test
	public void unfinishedPeriodShowsTheOneInUseAndIsChosenFromTheList() {
		// ActionUnfinished applies 7 days until a period is chosen
		assertEquals("7天", text(open(Setting.class), R.id.unfinish_text));
		choose(R.id.unfinish, R.id.unfinish_text, 1, "UNFINISHTIME", "3天");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_unfinish), toast());
	}

	@Test
	public void tickerHorizonIsChosenFromTheList() {
		choose(R.id.target, R.id.text, 3, "TARGETTYPE", "终极目标");
	}

	@Test
	public void actionIndexIsShownAsTextAndBar() {
		loginPaid();
		MainTest.add(Manager.getProtocol(), "低", MainTest.TODAY, "8:0", "甲", "");
		MainTest.add(Manager.getProtocol(), "低", MainTest.TODAY, "9:0", "乙", "");
		assertTrue(Manager.getProtocol().SetDayNoteachieve(Manager.getProtocol().GetDay(MainTest.TODAY).get(0).get("id")));
		loginPaid();
		Setting s = open(Setting.class);
		assertEquals("50", text(s, R.id.exp_text));
		AlertDialog bar = tap(s, R.id.exp);
		assertEquals(s.getString(R.string.info_exponent) + "50", shadowOf(bar).getTitle().toString());
		assertEquals(50, ((ProgressBar) bar.findViewById(R.id.act_indexnum)).getProgress());
	}

	@Test
	public void activationCodeAnswerIsShown() {
		AlertDialog d = tap(open(Setting.class), R.id.confirmcode);
		((EditText) d.findViewById(R.id.newedittext)).setText("ABCD-1234");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("激活码无效", toast());
	}

	@Test
	public void gpsSettingsSwitchLevelFrequencyAndStatus() {
		Setting s = open(Setting.class);
		s.findViewById(R.id.gps).performClick();
		assertEquals(Setting_GPS.class.getName(), next(s).getComponent().getClassName());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Setting_GPS g = open(Setting_GPS.class);
		assertEquals("关闭定位", text(g, R.id.gps_switch_text));
		assertEquals(R.drawable.gps_enable, MainTest.image(g.findViewById(R.id.gps_switch_img)));
		assertEquals(fix.toString(), shadowOf(tap(g, R.id.gps_info)).getMessage().toString());
		g.findViewById(R.id.gps_switch).performClick();
		assertEquals("打开定位", text(g, R.id.gps_switch_text));
		assertEquals(R.drawable.gps_disable, MainTest.image(g.findViewById(R.id.gps_switch_img)));
		pick(g, R.id.gps_level, 1);
		pick(g, R.id.gps_frequency, 2);
		assertEquals("街道级", text(g, R.id.gpslevel));
		assertEquals("30分钟/次", text(g, R.id.gpsfrequency));
		assertFalse(prefs().getBoolean("GPS_SWITCH", true));
		assertEquals("街道级", prefs().getString("GPS_ACCURACY", ""));
		assertEquals("30分钟/次", prefs().getString("GPS_FREQUENCY", ""));
		g = open(Setting_GPS.class);
		assertEquals("打开定位", text(g, R.id.gps_switch_text));
		assertEquals("街道级", text(g, R.id.gpslevel));
		assertEquals("30分钟/次", text(g, R.id.gpsfrequency));
		assertEquals("请先打开定位开关！", shadowOf(tap(g, R.id.gps_info)).getMessage().toString());
	}

	@Test
	public void themeIsStoredAndAppliedOnReturnToHome() {
		loginPaid();
		ActivityController<Main> home = Robolectric.buildActivity(Main.class).setup();
		settle();
		Setting s = open(Setting.class);
		s.findViewById(R.id.theme).performClick();
		assertEquals(SettingTheme.class.getName(), next(s).getComponent().getClassName());
		SettingTheme t = open(SettingTheme.class);
		t.findViewById(R.id.theme_blue).performClick();
		assertEquals(1, prefs().getInt("THEME", 0));
		assertEquals(R.drawable.radio_selected, MainTest.image(t.findViewById(R.id.iv_radio_blue)));
		assertEquals(Setting.class.getName(), next(t).getComponent().getClassName());
		home.pause().stop().restart();
		assertEquals(Main.class.getName(), next(home.get()).getComponent().getClassName());
		assertTrue(home.get().isFinishing());
		assertEquals(R.drawable.bottombar_main_normal02, MainTest.image(MainTest.home().findViewById(R.id.bottombar_main)));
		open(SettingTheme.class).findViewById(R.id.theme_gray).performClick();
		assertEquals(0, prefs().getInt("THEME", 1));
		assertEquals(R.drawable.bottombar_main_normal, MainTest.image(MainTest.home().findViewById(R.id.bottombar_main)));
	}

	static Location fix(double latitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(121.5);
		return fix;
	}

	@Test
	public void gpsStatusFollowsTheSwitchAndNewFixes() {
		prefs().edit().putBoolean("GPS_SWITCH", false).commit();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location first = fix(31.2);
		shadowOf(lm).simulateLocation(first);
		Setting_GPS g = open(Setting_GPS.class);
		g.findViewById(R.id.gps_switch).performClick();
		assertEquals(first.toString(), shadowOf(tap(g, R.id.gps_info)).getMessage().toString());
		Location moved = fix(31.3);
		shadowOf(lm).simulateLocation(moved);
		settle();
		assertEquals(moved.toString(), shadowOf(tap(g, R.id.gps_info)).getMessage().toString());
		g.findViewById(R.id.gps_switch).performClick();
		assertEquals("请先打开定位开关！", shadowOf(tap(g, R.id.gps_info)).getMessage().toString());
	}
}
