/*
 * Drives attaching files, photos and recordings to the four record editors through their screens
 * against the server the base class starts. Helpers create files of given sizes under
 * /sdcard/td_files, walk FileSelecter into that folder and onto a file, hand its result back to
 * the editor with receiveResult, and wait for the upload dialog to close. stored then reads the
 * saved record back through the protocol. Every test except the recorder test logs in first, and
 * the folder is removed after each test.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvora.actionblog_per.add.InfoAnnualTarget;
import cn.zenvora.actionblog_per.add.InfoDayaction;
import cn.zenvora.actionblog_per.add.InfoMonthlyTarget;
import cn.zenvora.actionblog_per.add.InfoWeeklyGoal;
import cn.zenvora.actionblog_per.protocol.IProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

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

	/**
	 * setLength makes a file of exactly size bytes without writing data, so size limits can be
	 * reached cheaply.
	 */
	static File file(String name, long size) throws Exception {
		DIR.mkdirs();
		File f = new File(DIR, name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
		return f;
	}

	/**
	 * The click starts the next screen; its Intent is returned so the caller can open that screen
	 * and later hand its result back.
	 */
	static Intent tap(InfoDayaction a, int row) {
		a.findViewById(row).performClick();
		return next(a);
	}

	/** The editor gets the answer of the screen it asked; not on Wi-Fi, it asks before uploading. */
	static void answer(InfoDayaction a, Intent asked, int code, Intent data) {
		// The confirmation text is matched exactly, so changing the dialog's wording fails every
		// test that goes through here.
		shadowOf(a).receiveResult(asked, code, data);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPRS方式连接,是否上传？", shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_POSITIVE);
		uploaded();
	}

	static void uploaded() {
		// Polls for up to 10 s until the latest dialog, the upload progress, is no longer showing.
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
	}

	static void tap(FileSelecter f, String name) {
		ListView lv = f.getListView();
		// Matching starts at position 1, so the first item is never picked; each item is a map
		// whose Name key holds the shown name, and fail(name) runs if none matches.
		for (int i = 1; i < lv.getCount(); i++)
			if (name.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("Name"))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		fail(name);
	}

	static void attach(InfoDayaction a, File file) {
		// The folder is opened first, then the file, just as two taps in FileSelecter would.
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
		// A 4x4 bitmap keeps the uploaded picture small; with an output path it is written there
		// as JPEG so the editor has a file to upload.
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
		// Takes the first row today returns, so each test expects a single action for today.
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
		// The third button must start an audio viewer on an .amr file; Back then closes the
		// recorder so its result can be passed to the editor.
		Intent play = next(r);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertTrue(play.getType().startsWith("audio"));
		assertLike(".*\\.amr", play.getData().getPath());
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(a, asked, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		Hashtable<String, String> row = saved(a);
		// The saved original name must equal the recorded file's name, while downloadurl holds the
		// server's upload/<digits>.amr path.
		assertEquals(play.getData().getLastPathSegment(), row.get("originalfilename"));
		assertLike("upload/\\d+\\.amr", row.get("downloadurl"));
	}

	@Test
	public void pickFileUploadsOnWifi() throws Exception {
		loginPaid();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi connected the editor uploads at once, so no confirmation is clicked and a
		// ProgressDialog is expected straight after the result.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// These two sizes bracket the limit: 5 * 1024 * 1024 = 5242880 bytes is refused with a
		// toast, and 5242879 is accepted and saved as its filesize.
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
		// An .exe is refused with an alert titled 添加失败, and FileSelecter must stay open so another
		// file can be picked.
		tap(f, "tool.exe");
		assertEquals("添加失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(f.isFinishing());
		tap(f, "plan.TXT");
		shadowOf(a).receiveResult(asked, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		uploaded();
		// The picked file must still exist after the upload.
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
		// Long click lists the attachments; picking item 1, b.txt, and the negative button must
		// download it to /sdcard/qznote/MyDownload and open it for viewing.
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
		// Item 0 with the positive button removes a.txt, leaving b.txt as the only attachment
		// shown and saved.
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
		// Photos and files share one order in all three fields, joined by ';', so the i-th entry
		// of each field describes the same attachment.
		assertLike("photo\\d+\\.jpg;route\\.txt", row.get("originalfilename"));
		assertLike("upload/\\d+\\.jpg;upload/\\d+\\.txt", row.get("downloadurl"));
		assertLike("\\d+;7", row.get("filesize"));
	}

	@Test
	public void backWhileRecordingReleasesTheRecorderAndVolumeKeysPass() throws Exception {
		MyRecorder r = open(MyRecorder.class);
		r.findViewById(R.id.Button01).performClick();
		// Reflection reads the private recorder field so its state can be checked after Back.
		Field f = MyRecorder.class.getDeclaredField("mrec");
		f.setAccessible(true);
		MediaRecorder rec = (MediaRecorder) f.get(r);
		// Volume keys must not be consumed while recording.
		assertFalse(r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(rec).getState());
		assertTrue(r.isFinishing());
	}

	/** The four editors: class, extra of a new record, its value, attachment row, content field. */
	static final Object[][] EDITORS = { { InfoDayaction.class, "sdate", day(0), R.id.dayappendix, R.id.edit },
			{ InfoWeeklyGoal.class, "sweek", "1", R.id.weekappendix, R.id.weekcontent },
			{ InfoMonthlyTarget.class, "mondate", "1", R.id.monthappendix, R.id.monthcontent },
			{ InfoAnnualTarget.class, null, null, R.id.yearappendix, R.id.yearcontent } };

	/** Opens the editor on a new record, or on the given one as the lists do. */
	@SuppressWarnings("unchecked")
	static Activity open(Object[] e, Map<String, String> row) {
		Intent i = new Intent();
		// Only a new record gets the editor's start extra, and the yearly editor has none; an
		// existing record passes every column of its row as an extra.
		if (row == null && e[1] != null)
			i.putExtra((String) e[1], (String) e[2]);
		for (String k : row == null ? Set.<String>of() : row.keySet())
			i.putExtra(k, row.get(k));
		return open((Class<Activity>) e[0], i);
	}

	/** The one record that editor saved. */
	static Map<String, String> stored(Object[] e) {
		String y = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		IProtocol p = Manager.getProtocol();
		// Each editor's record is read back by its own call for the current year, with week or
		// month 1; get(0) needs a non-empty list, which holds only after a save.
		return e[0] == InfoDayaction.class ? today().get(0) : e[0] == InfoWeeklyGoal.class ? p.GetWeek(y, "1", "lord").get(0)
				: e[0] == InfoMonthlyTarget.class ? p.GetMonth(y, "1", "lord").get(0) : p.GetYear(y, "lord").get(0);
	}

	/** Picks the file in the editor's attachment row and answers 是 to the upload question. */
	static void pick(Activity a, Object[] e, File file) {
		a.findViewById((Integer) e[3]).performClick();
		Intent asked = next(a);
		FileSelecter f = open(FileSelecter.class, asked);
		tap(f, DIR.getName());
		tap(f, file.getName());
		shadowOf(a).receiveResult(asked, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// Clicks the positive button on the latest alert without checking its text, unlike answer.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static void store(Activity a, Object[] e, String text) {
		((EditText) a.findViewById((Integer) e[4])).setText(text);
		a.findViewById(R.id.btn_save).performClick();
		// Lets the save's background work post back before the record is read.
		settle();
	}

	/** A pipe uploads only once it is written to, so Back comes while the upload runs. */
	@Test
	public void backDoesNotCloseTheUploadSpinner() throws Exception {
		loginPaid();
		DIR.mkdirs();
		File slow = new File(DIR, "slow.txt");
		for (Object[] e : EDITORS) {
			// The pipe is recreated on each pass because it is deleted after every editor; reading
			// it blocks until the test writes, holding the upload open while Back is pressed.
			assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
			Activity a = open(e, null);
			pick(a, e, slow);
			Dialog spinner = ShadowDialog.getLatestDialog();
			spinner.onBackPressed();
			// Read before the write, so it reflects the dialog while the upload is still blocked.
			boolean stays = spinner.isShowing();
			try (FileOutputStream w = new FileOutputStream(slow)) {
				w.write('x');
			}
			uploaded();
			slow.delete();
			assertTrue(e[0].toString(), stays);
		}
	}

	/** The server is out of reach while the file uploads. */
	@Test
	public void failedUploadIsToldAndNoNullIsSaved() throws Exception {
		loginPaid();
		File f = file("a.txt", 3);
		String server = DownloadFile.downloadurl;
		for (Object[] e : EDITORS) {
			Activity a = open(e, null);
			try {
				// Swapped only around the pick, so login and saving still use the real server;
				// finally restores it even if the pick fails.
				DownloadFile.downloadurl = "http://127.0.0.1:1/";
				pick(a, e, f);
				uploaded();
			} finally {
				DownloadFile.downloadurl = server;
			}
			assertEquals("上传失败!", toast());
			store(a, e, "目标");
			// After a failed upload the saved record's downloadurl must be empty.
			assertEquals("", stored(e).get("downloadurl"));
		}
	}

	/** Adding to a saved record keeps its attachments; after the last is removed, 打开 opens the first, downloaded and closed. */
	@Test
	public void editedRecordKeepsItsAttachmentsAndOpensTheRestAfterADelete() throws Exception {
		loginPaid();
		// 1 << 21 = 2097152 bytes, the first filesize entry asserted below.
		File f = file("a.txt", 1 << 21), g = file("b.txt", 5);
		for (Object[] e : EDITORS) {
			Activity a = open(e, null);
			pick(a, e, f);
			uploaded();
			store(a, e, "目标");
			// Reopening with the stored row is how a saved record's attachments reach the editor.
			a = open(e, stored(e));
			pick(a, e, g);
			uploaded();
			store(a, e, "目标，续");
			Map<String, String> row = stored(e);
			assertEquals("a.txt;b.txt", row.get("originalfilename"));
			assertEquals("2097152;5", row.get("filesize"));
			assertLike("upload/\\d+\\.txt;upload/\\d+\\.txt", row.get("downloadurl"));
			a = open(e, row);
			a.findViewById((Integer) e[3]).performLongClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Item 1, b.txt, is removed; the next long click's negative button opens what is left,
			// a.txt.
			shadowOf(d).clickOnItem(1);
			click(d, DialogInterface.BUTTON_POSITIVE);
			a.findViewById((Integer) e[3]).performLongClick();
			click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			File got = new File(next(a).getData().getPath());
			assertEquals("a.txt", got.getName());
			assertEquals(f.length(), got.length());
			// No open descriptor in this process may point at the downloaded file, so the download
			// must have closed it.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertNotEquals(got.getCanonicalPath(), fd.getCanonicalPath());
		}
	}
}
