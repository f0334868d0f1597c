/*
 * Settings screen that shows three list choices, a value taken from
 * Manager.getProtocol().getExp(), and links to the GPS and theme screens. onCreate opens the
 * shared preference file first. initView then fills each row label from its stored index, and
 * setOnlistener wires the rows. Each list dialog saves the picked index and updates the row label
 * at once. The GPS and theme rows start their screen and finish this one.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class Setting extends MyActivity {
	private int theme = Manager.theme;
	ImageView iv, iv1;
	private SharedPreferences prefsRemind;
	private Editor prefsRemindEditor;
	private String exp = "0";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// 初始化偏好设置对象，并获取编辑对象
		prefsRemind = getSharedPreferences("PREFS_WORLD_WRITABLE",
				Context.MODE_PRIVATE);
		// Every dialog handler below writes through this one editor and commits right away, so
		// each choice is saved as soon as it is picked.
		prefsRemindEditor = prefsRemind.edit();
		// 获取当前的主题
		theme = getSharedPreferences("PREFS_WORLD_WRITABLE",
				MODE_PRIVATE).getInt("THEME", 0);

		// initView reads prefsRemind, so both preference fields must be assigned before this call.
		initView();
		setOnlistener();
	}

	private void initView() {
		// Stored values are positions in the string arrays, not text, so reordering an array
		// changes what saved choices mean. The UNFINISHTIME default of 2 picks the third entry.
		int type = prefsRemind.getInt("TARGETTYPE", 0);
		int tofinish = prefsRemind.getInt("UNFINISHTIME", 2);
		int remindtime = prefsRemind.getInt("REMINDSET", 0);
		((TextView) findViewById(R.id.unfinish_text)).setText(itemAt(
				getResources().getStringArray(R.array.unfinishtime), tofinish));
		((TextView) findViewById(R.id.text)).setText(itemAt(getResources()
				.getStringArray(R.array.timelim), type));
		((TextView) findViewById(R.id.remindset_text)).setText(itemAt(
				getResources().getStringArray(R.array.remindtime), remindtime));
		// Replaces the "0" default; the exp click handler later parses this same string.
		exp = Manager.getProtocol().getExp();
		((TextView) findViewById(R.id.exp_text)).setText(exp);
	}

	/**
	 * Clamps an out-of-range index to 0 so a stale stored value shows the first entry instead of
	 * throwing. For example, a stored 5 against a three-entry array returns items[0], and so does
	 * -1.
	 */
	private static String itemAt(String[] items, int index) {
		if (index < 0 || index >= items.length) {
			index = 0;
		}
		return items[index];
	}

	private void setOnlistener() {
		findViewById(R.id.gps).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting finishes after starting the GPS screen, so it is not left on the back
				// stack beneath it.
				Intent intent = new Intent(Setting.this, Setting_GPS.class);
				startActivity(intent);
				Setting.this.finish();
			}
		});
		findViewById(R.id.remindset).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(Setting.this)
						.setIcon(R.drawable.unfinish_turn)
						.setTitle("查询时间间隔设置")
						.setItems(R.array.remindtime,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// whichButton is the row position in R.array.remindtime,
										// which is the same index initView reads back through
										// itemAt.
										prefsRemindEditor.putInt("REMINDSET",
												whichButton);
										// After the commit, the label is found inside the clicked
										// row v. It is indexed directly because whichButton always
										// comes from this same array.
										prefsRemindEditor.commit();
										((TextView) v
												.findViewById(R.id.remindset_text))
												.setText(getResources()
														.getStringArray(
																R.array.remindtime)[whichButton]);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});
		findViewById(R.id.unfinish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(Setting.this)
						.setIcon(R.drawable.unfinish_turn)
						.setTitle("转为完成期限")
						.setItems(R.array.unfinishtime,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										prefsRemindEditor.putInt(
												"UNFINISHTIME", whichButton);
										prefsRemindEditor.commit();
										((TextView) v
												.findViewById(R.id.unfinish_text))
												.setText(getResources()
														.getStringArray(
																R.array.unfinishtime)[whichButton]);
										// The unfinish choice also shows the info_unfinish toast,
										// which the other list choices do not.
										Toast.makeText(
												getApplicationContext(),
												R.string.info_unfinish,
												Toast.LENGTH_SHORT).show();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});
		findViewById(R.id.exp).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View indexview = LayoutInflater.from(Setting.this).inflate(
						R.layout.indexnum, null);
				ProgressBar indexnum = (ProgressBar) indexview
						.findViewById(R.id.act_indexnum);// 获得进度条
				// exp must parse as a float, and the cast truncates it for the progress bar;
				// "73.6" gives setProgress(73).
				float expValue = Float.parseFloat(exp);
				indexnum.setProgress((int) expValue);
				// The title is the info_exponent text followed by the raw exp string. The button's
				// empty handler only lets the dialog close.
				new AlertDialog.Builder(Setting.this)
						.setTitle(
								new StringBuilder().append(
										getResources().getString(
												R.string.info_exponent)).append(
										exp).toString())
						.setView(indexview)
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).create().show();
			}
		});
		findViewById(R.id.confirmcode).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						View indexview = LayoutInflater.from(Setting.this)
								.inflate(R.layout.confirmcodetext, null);
						// Declared final so the positive-button listener can read the typed text
						// when it is pressed.
						final EditText code=(EditText)indexview.findViewById(R.id.newedittext);
						new AlertDialog.Builder(Setting.this)
								.setTitle("请输入您的激活码")
								.setView(indexview)
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										})
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The typed text is passed as-is. A non-null result
												// is shown as a long toast, and null shows nothing.
												String result=Manager.getProtocol().Confirm(code.getText().toString());
												if(result!=null){
													Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
												}

											}
										}).create().show();
					}
				});
		findViewById(R.id.target).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(Setting.this)
						.setItems(R.array.timelim,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Same save-then-relabel pattern as the other lists, under
										// TARGETTYPE, read back by initView for R.id.text. This
										// dialog has no title or icon.
										prefsRemindEditor.putInt("TARGETTYPE",
												whichButton);
										prefsRemindEditor.commit();
										((TextView) v.findViewById(R.id.text))
												.setText(getResources()
														.getStringArray(
																R.array.timelim)[whichButton]);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});
		findViewById(R.id.theme).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// SettingTheme starts a new Setting itself when the theme changes, so this one
				// finishes here.
				Intent intent = new Intent(Setting.this, SettingTheme.class);
				startActivity(intent);
				Setting.this.finish();
			}
		});
	}
}
