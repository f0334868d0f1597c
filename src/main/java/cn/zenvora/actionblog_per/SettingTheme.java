/*
 * Lets the user pick one of two themes, 0 for gray and 1 for blue, and marks the choice with radio
 * images. A tap sets Manager.theme, saves THEME in the shared preference file, and swaps the
 * images. If the new value differs from the one captured when this screen was built, it starts a
 * fresh Setting and finishes; otherwise it stays open.
 */
package cn.zenvora.actionblog_per;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

public class SettingTheme extends MyActivity {
	/**
	 * Snapshot taken when the activity object is created; both click handlers compare against it
	 * to detect a real change.
	 */
	private int theme = Manager.theme;
	ImageView iv, iv1;
	private SharedPreferences prefsRemind;
	private Editor prefsRemindEditor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_theme);
		// 初始化偏好设置对象，并获取编辑对象
		prefsRemind = getSharedPreferences("PREFS_WORLD_WRITABLE",
				Context.MODE_PRIVATE);
		prefsRemindEditor = prefsRemind.edit();
		iv = (ImageView) findViewById(R.id.iv_radio_blue);
		iv1 = (ImageView) findViewById(R.id.iv_radio_gray);
		// Any value other than 0 or 1 leaves the images the layout sets.
		if (theme == 0) {
			iv.setImageResource(R.drawable.radio_unselected);
			iv1.setImageResource(R.drawable.radio_selected);
		} else if (theme == 1) {// 蓝色主题
			iv1.setImageResource(R.drawable.radio_unselected);
			iv.setImageResource(R.drawable.radio_selected);
		}
		setOnlistener();
	}

	private void setOnlistener() {
		findViewById(R.id.theme_blue).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Manager.theme is set before the check below, so the comparison sees the
						// new value.
						Manager.theme = 1;
						prefsRemindEditor.putInt("THEME", 1);
						prefsRemindEditor.commit();
						iv1.setImageResource(R.drawable.radio_unselected);
						iv.setImageResource(R.drawable.radio_selected);
						// Worked case: opened with theme 0, tapping blue sets 1, 1 != 0, so
						// Setting is reopened. Opened with 1, tapping blue again stays here.
						if (theme != Manager.theme) {
							Intent intent = new Intent(SettingTheme.this,
									Setting.class);
							startActivity(intent);
							SettingTheme.this.finish();
						}
					}
				});
		findViewById(R.id.theme_gray)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Manager.theme = 0;
						prefsRemindEditor.putInt("THEME", 0);
						prefsRemindEditor.commit();
						iv.setImageResource(R.drawable.radio_unselected);
						iv1.setImageResource(R.drawable.radio_selected);
						if (theme != Manager.theme) {
							Intent intent = new Intent(SettingTheme.this,
									Setting.class);
							startActivity(intent);
							SettingTheme.this.finish();
						}
					}
				});
	}
}
