package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoDayaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;

import static cn.zenvora.actionblog_per.DayActionTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentTest extends AppTest {
	static final File DIR = new File("/sdcard/td_files");

	@After
	public void removeFolder() {
		delete(DIR);
	}

	static File file(String name, long size) throws Exception {
		DIR.mkdirs();
		File f = new File(DIR, name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
		return f;
	}

	static Intent tap(InfoDayaction a, int row) {
		a.findViewById(row).performClick();
		return next(a);
	}

	/** The editor gets the answer of the screen it asked; not on Wi-Fi, it asks before uploading. */
	static void answer(InfoDayaction a, Intent asked, int code, Intent data) {
		shadowOf(a).receiveResult(asked, code, data);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPRS方式连接,是否上传？", shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_POSITIVE);
		uploaded();
	}

	static void uploaded() {
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
	}

	static void tap(FileSelecter f, String name) {
		ListView lv = f.getListView();
		for (int i = 1; i < lv.getCount(); i++)
			if (name.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("Name"))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		fail(name);
	}

	static void attach(InfoDayaction a, File file) {
		Intent asked = tap(a, R.id.dayappendix);
		FileSelecter f = open(FileSelecter.class, asked);
		tap(f, DIR.getName());
		tap(f, file.getName());
		answer(a, asked, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
	}

	/** Answers as a camera does: a picture written to EXTRA_OUTPUT and no data, else a "data" thumbnail. */
	static void photo(InfoDayaction a) throws Exception {
		Intent asked = tap(a, R.id.camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Intent result = new Intent().putExtra("data", picture);
		if (out != null) {
			new File(out.getPath()).getParentFile().mkdirs();
			try (FileOutputStream f = new FileOutputStream(out.getPath())) {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, f);
			}
			result = new Intent();
		}
		answer(a, asked, Activity.RESULT_OK, result);
	}

	static Hashtable<String, String> saved(InfoDayaction a) {
		save(a);
		return today().get(0);
	}

	@Test
	public void recordAudioPlayAndAttach() {
		loginPaid();
		InfoDayaction a = add();
		type(a, "练口语");
		Intent asked = tap(a, R.id.record);
		MyRecorder r = open(MyRecorder.class, asked);
		r.findViewById(R.id.Button01).performClick();
		r.findViewById(R.id.Button02).performClick();
		r.findViewById(R.id.Button03).performClick();
		Intent play = next(r);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertTrue(play.getType().startsWith("audio"));
		assertLike(".*\\.amr", play.getData().getPath());
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(a, asked, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		Hashtable<String, String> row = saved(a);
		assertEquals(play.getData().getLastPathSegment(), row.get("originalfilename"));
		assertLike("upload/\\d+\\.amr", row.get("downloadurl"));
	}

	@Test
	public void pickFileUploadsOnWifi() throws Exception {
		loginPaid();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		file("big.txt", 5 * 1024 * 1024);
		file("tool.exe", 10);
		File plan = file("plan.TXT", 5 * 1024 * 1024 - 1);
		InfoDayaction a = add();
		type(a, "写计划");
		Intent asked = tap(a, R.id.dayappendix);
		FileSelecter f = open(FileSelecter.class, asked);
		tap(f, DIR.getName());
		tap(f, "big.txt");
		assertEquals("文件大于5M，添加失败", toast());
		tap(f, "tool.exe");
		assertEquals("添加失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(f.isFinishing());
		tap(f, "plan.TXT");
		shadowOf(a).receiveResult(asked, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		uploaded();
		assertTrue(plan.exists());
		Hashtable<String, String> row = saved(a);
		assertEquals("plan.TXT", row.get("originalfilename"));
		assertEquals("5242879", row.get("filesize"));
		assertLike("upload/\\d+\\.TXT", row.get("downloadurl"));
	}

	@Test
	public void openOrRemoveAttachment() throws Exception {
		loginPaid();
		InfoDayaction a = add();
		type(a, "读报告");
		attach(a, file("a.txt", 3));
		attach(a, file("b.txt", 5));
		a = edit(saved(a));
		a.findViewById(R.id.dayappendix).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(1);
		click(d, DialogInterface.BUTTON_NEGATIVE);
		File got = new File("/sdcard/qznote/MyDownload/b.txt");
		assertTrue(waitFor(() -> got.length() == 5, 5000));
		Intent view = next(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(got.getPath(), view.getData().getPath());
		a.findViewById(R.id.dayappendix).performLongClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(0);
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("b.txt", ((TextView) a.findViewById(R.id.fujian)).getText().toString());
		Hashtable<String, String> row = saved(a);
		assertEquals("b.txt", row.get("originalfilename"));
		assertEquals("5", row.get("filesize"));
		assertLike("upload/\\d+\\.txt", row.get("downloadurl"));
	}

	@Test
	public void photoAndFileListsStayParallel() throws Exception {
		loginPaid();
		InfoDayaction a = add();
		type(a, "旅行");
		photo(a);
		attach(a, file("route.txt", 7));
		Hashtable<String, String> row = saved(a);
		assertLike("photo\\d+\\.jpg;route\\.txt", row.get("originalfilename"));
		assertLike("upload/\\d+\\.jpg;upload/\\d+\\.txt", row.get("downloadurl"));
		assertLike("\\d+;7", row.get("filesize"));
	}

	@Test
	public void backWhileRecordingReleasesTheRecorderAndVolumeKeysPass() throws Exception {
		MyRecorder r = open(MyRecorder.class);
		r.findViewById(R.id.Button01).performClick();
		Field f = MyRecorder.class.getDeclaredField("mrec");
		f.setAccessible(true);
		MediaRecorder rec = (MediaRecorder) f.get(r);
		assertFalse(r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(rec).getState());
		assertTrue(r.isFinishing());
	}
}
