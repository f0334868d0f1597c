/*
 * Records microphone audio to an .amr file on external storage and hands the file path back to the
 * calling screen. Start builds a MediaRecorder and a one-second Timer whose task posts to handler,
 * which bumps recLen and redraws the elapsed time; stop releases the recorder, cancels the timer
 * and enables play. The fields mrec and mrecfile carry state between the button listeners and
 * onKeyDown: mrec is non-null only while recording, and mrecfile names the last file recorded. A
 * separate path uploads the files in musiclist after a network check and returns the resulting
 * arrays as the activity result.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyRecorder extends Activity {
	private Button startbtn, stopbtn, playbtn;
	private File mrecfile,mrecpath;
	private MediaRecorder mrec;
	private TextView timeshow;
	/**
	 * Matches file names by the .amr suffix, case-sensitively, so a name ending in .AMR is
	 * rejected.
	 */
	public class MusicFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".amr"));
		}
	}
	private Timer timer;
	private List<File> musiclist=new ArrayList<File>();
	private String strTemp = "Note";
	private int recLen = 0;
	private int theme = Manager.theme;
	/**
	 * Created during field initialisation on the main thread, so its messages are handled there
	 * and the timer thread never touches views directly; message 1 is the only one acted on.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				recLen++;
				timeshow.setText(GetRecTime(recLen));
				break;
			}
			super.handleMessage(msg);
		}
		
		/**
		 * 时间转换，秒数向上进一，格式为 分:秒
		 */
		private CharSequence GetRecTime(int reclen) {
			// The first tick already counts a full second; splits into minutes and seconds with no
			// zero padding. For example, reclen 60 gives "1:0".
			int s = reclen;
			int m = s / 60;
			s = s % 60;
			String str_time = String.valueOf(m) + ":" +String.valueOf(s);
			return str_time;
		}
	};
	/**
	 * Runs on the timer's background thread and only posts message 1; the view update happens in
	 * handler.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myrecorder);
		startbtn = (Button) findViewById(R.id.Button01);
		stopbtn = (Button) findViewById(R.id.Button02);
		playbtn = (Button) findViewById(R.id.Button03);
		timeshow = (TextView) findViewById(R.id.Button04);
		// mrecpath is set only when storage is mounted; if it stays null, File.createTempFile
		// writes to the default temporary directory instead.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File file = new File("/sdcard/qznote/MyRecord");
			if (!file.exists()) {
				file.mkdirs();
			}
			mrecpath = file;
		} else {
			Toast.makeText(this, "\u6ca1\u6709SD\u5361", Toast.LENGTH_LONG).show();
		}

		startbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					// createTempFile puts a generated part between the prefix and the suffix, so
					// each start yields a new file rather than overwriting the last one.
					mrecfile = File.createTempFile(strTemp, ".amr", mrecpath);
					mrec = new MediaRecorder();
					// MediaRecorder needs this order: source, then output format, then encoder and
					// output file, then prepare before start; another order throws
					// IllegalStateException.
					mrec.setAudioSource(MediaRecorder.AudioSource.MIC);
					mrec.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					mrec.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					mrec.setOutputFile(mrecfile.getAbsolutePath());
					mrec.prepare();
					mrec.start();
					// Daemon timer with no initial delay and a one-second period, so the first
					// tick fires at once.
					timer = new Timer(true);
					timer.schedule(task, 0, 1000);
					startbtn.setBackgroundResource(R.drawable.ar_record_inactive);
				} catch (IOException e) {
					e.printStackTrace();
					// Not recording: the recorder is released, no file is kept and stop stays disabled.
					if (mrec != null)
						mrec.release();
					mrec = null;
					mrecfile = null;
					return;
				}
				// Reached only when recording started; nothing in this class enables start again,
				// so one recording is made per screen.
				startbtn.setEnabled(false);
				stopbtn.setEnabled(true);
				stopbtn.setBackgroundResource(R.drawable.ar_stop);
			}
		});

		stopbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// mrecfile is kept after stopping so play and the Back result can still use it;
				// its name replaces the elapsed time in timeshow.
				if (mrecfile != null) {
					mrec.stop();
					mrec.release();
					mrec = null;
					timer.cancel();
					timeshow.setText(mrecfile.getName());
					stopbtn.setEnabled(false);
					stopbtn.setBackgroundResource(R.drawable.ar_stop_inactive);
					playbtn.setBackgroundResource(R.drawable.btn_play);
					playbtn.setEnabled(true);
				}
			}
		});

		playbtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Hands the file to an app that handles audio through ACTION_VIEW; NEW_TASK starts
				// it in its own task.
				if (mrecfile != null) {
					Intent it = new Intent();
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.setAction(Intent.ACTION_VIEW);
					it.setDataAndType(Uri.fromFile(mrecfile), "audio");
					startActivity(it);
				}
			}
		});
	}

	/**
	 * Back stops a running recording and returns RESULT_OK with the file path under "RECORDFILE"
	 * when something was recorded. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mrec is non-null only during recording; clicking stop here finalises the file before
			// its path is returned.
			if (mrec != null)
				stopbtn.performClick();
			if (mrecfile == null) {
				this.finish();
			} else {
				String file = mrecfile.getPath();
				Intent it = new Intent();
				it.putExtra("RECORDFILE", file);
				setResult(RESULT_OK, it);
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private ProgressDialog m_pDialog;
	private String downloadurl[],originalfilename[],filesize[];
	/**
	 * A connected Wi-Fi state uploads at once; any other state asks the user first, and declining
	 * closes the screen without uploading.
	 */
	private void testNetWork()
	{
		ConnectivityManager cwjManager = (ConnectivityManager)MyRecorder.this.getSystemService(MyRecorder.this.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (wifi == NetworkInfo.State.CONNECTED) {  
            progressDialog();
        } else {
           new AlertDialog.Builder(this)
           .setMessage("GPRS\u65b9\u5f0f\u8fde\u63a5,\u662f\u5426\u4e0a\u4f20")
           .setPositiveButton("\u662f",  new DialogInterface.OnClickListener(){  
        	   public void onClick(DialogInterface dialoginterface, int i){
        		   progressDialog();
               }
           })
           .setNegativeButton("\u5426",new DialogInterface.OnClickListener(){
               public void onClick(DialogInterface dialoginterface, int i){
            	   finish();
               }
           })
           .show();
        }
	}
	
	/**
	 * Shows a cancellable spinner and uploads on a worker thread so the UI is not blocked. Each
	 * file in musiclist is uploaded through the protocol, and its name, byte length and returned
	 * URL go into three parallel arrays at the same index, which become the result extras.
	 */
	private void progressDialog()
	{
		 	m_pDialog = new ProgressDialog(MyRecorder.this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setMessage("\u6587\u4ef6\u4e0a\u4f20\u4e2d\uff0c\u8bf7\u7a0d\u540e...");
			m_pDialog.setProgress(100);
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
			m_pDialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						// An empty list sets no result; the finally block still dismisses the
						// dialog and closes the screen.
						if (musiclist.size()==0) {
							return;
						}
						for (int i = 0; i < musiclist.size(); i++) {
							String sourcefile=musiclist.get(i).getPath();
							originalfilename[i]=musiclist.get(i).getName();
							filesize[i]=String.valueOf(musiclist.get(i).length());
							downloadurl[i]=Manager.getProtocol().UploadFile(sourcefile);
						}
						Intent it = new Intent();
						it.putExtra("downloadurl", downloadurl);
						it.putExtra("filesize", filesize);
						it.putExtra("originalfilename", originalfilename);
						setResult(RESULT_OK, it);
					} catch (Exception e) {
						e.printStackTrace();
						m_pDialog.cancel();
					} finally{
						m_pDialog.dismiss();
						finish();
					}
				}
			}.start();
	}

}
