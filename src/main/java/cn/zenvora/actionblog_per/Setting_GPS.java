/*
 * Shows and edits GPS preferences: an on/off switch, an accuracy label and a frequency label.
 * While the switch is on, it listens for location fixes to fill a status text. initview reads the
 * saved values and, if the switch is on, calls updateStart. onResume calls it again and onPause
 * removes the listener, so updates run only while this screen is visible. mylocation is written by
 * updateStart, the switch handler and onLocationChanged, and the status dialog reads it.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public class Setting_GPS extends MyActivity implements LocationListener {
	private TextView gpslevel;
	private TextView gpsfre;
	private TextView gpstext;
	private ImageView gps_switch;
	private String best;
	private LocationManager mgr;
	private SharedPreferences prefsRemind;
	private Editor prefsRemindEditor;
	/**
	 * Status text shown while the switch is off or before updateStart has run.
	 */
	private String mylocation="请先打开定位开关！";
	private int theme = Manager.theme;
	ImageView iv;
	ImageView iv1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_gps);
		gpslevel = (TextView) findViewById(R.id.gpslevel);
		gpsfre = (TextView) findViewById(R.id.gpsfrequency);
		gpstext = (TextView) findViewById(R.id.gps_switch_text);
		gps_switch = (ImageView) findViewById(R.id.gps_switch_img);
		// 初始化偏好设置对象，并获取编辑对象
		prefsRemind = getSharedPreferences("PREFS_WORLD_WRITABLE",
				Context.MODE_PRIVATE);
		prefsRemindEditor = prefsRemind.edit();
		initview();
		setOnlistener();
	}

	private void initview() {
		// 初始化GPS精确度
		SharedPreferences prefgps = getSharedPreferences("PREFS_WORLD_WRITABLE",
				MODE_PRIVATE);
		// Accuracy and frequency are saved as their display strings, not indexes. The defaults
		// match the first entries of the lists offered below.
		String stracc = prefgps.getString("GPS_ACCURACY", "市区级");
		gpslevel.setText(stracc);
		// 初始化GPS更新频率
		String strfre = prefgps.getString("GPS_FREQUENCY", "1分钟/次");
		gpsfre.setText(strfre);
		// 初始化GPS开关
		boolean gpsswit = getSharedPreferences("PREFS_WORLD_WRITABLE",
				MODE_PRIVATE).getBoolean("GPS_SWITCH", true);
		// GPS_SWITCH defaults to true, so on first run the switch shows as on and updateStart
		// runs.
		if (gpsswit) {
			gps_switch.setImageResource(R.drawable.gps_enable);
			gpstext.setText("关闭定位");
			// 初始化GPS
			updateStart();
		} else {
			gps_switch.setImageResource(R.drawable.gps_disable);
			gpstext.setText("打开定位");
		}
	}

	private void setOnlistener() {
		// One builder serves both the accuracy and frequency dialogs. Each click sets its own
		// items and cancel button before create().
		ab = new AlertDialog.Builder(this);
		findViewById(R.id.gps_switch).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The current state is read from the label text, so these strings must
						// match the ones initview sets.
						if (gpstext.getText().equals("关闭定位")) {
							gps_switch.setImageResource(R.drawable.gps_disable);
							gpstext.setText("打开定位");
							prefsRemindEditor.putBoolean("GPS_SWITCH", false);
							// mgr stays null if updateStart never ran, for example when the screen
							// opened with the switch off.
							if (mgr != null)
								mgr.removeUpdates(Setting_GPS.this);
							mylocation = "请先打开定位开关！";
						} else {
							gps_switch.setImageResource(R.drawable.gps_enable);
							gpstext.setText("关闭定位");
							prefsRemindEditor.putBoolean("GPS_SWITCH", true);
							updateStart();
						}
						// One commit saves the switch value for either branch.
						prefsRemindEditor.commit();
					}
				});
		findViewById(R.id.gps_level).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's row position indexes this array, and the chosen text itself is what
				// gets saved.
				final String[] gpslevels = { "市区级", "街道级", "门牌号级" };
				ab.setItems(gpslevels,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
													int whichButton) {
								gpslevel.setText(gpslevels[whichButton]);
								prefsRemindEditor.putString("GPS_ACCURACY",
										gpslevels[whichButton]);
								prefsRemindEditor.commit();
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
		findViewById(R.id.gps_frequency).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String[] gpsfreqs = { "1分钟/次", "10分钟/次", "30分钟/次",
								"60分钟/次" };
						ab.setItems(gpsfreqs,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										gpsfre.setText(gpsfreqs[whichButton]);
										prefsRemindEditor.putString(
												"GPS_FREQUENCY",
												gpsfreqs[whichButton]);
										prefsRemindEditor.commit();
									}
								})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create().show();
					}
				});
		findViewById(R.id.gps_info).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
							new AlertDialog.Builder(Setting_GPS.this)
									.setIcon(R.drawable.gps_state)
									.setTitle("状态信息")
									.setMessage(mylocation)
									.setNegativeButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).create().show();
					}
				});
	}

	private void updateStart() {
		// 选择getSystemService到的定位服务
		mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setSpeedRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		// With enabledOnly true, only currently enabled providers count. It returns null when none
		// fit, which leads to the message in the else branch.
		best = mgr.getBestProvider(criteria, true); // 让系统自动选一个合适的提供者
		if (best != null) {
			Location location = mgr.getLastKnownLocation(best);
			if (location != null) {
				mylocation = location.toString();
			}else{
				mylocation = "很抱歉，暂时无法获取到您当前的定位信息！";
			}
			// Asks for updates at most every 60000 ms (one minute) and after at least 1 m of
			// movement, delivered to this activity's onLocationChanged. The interval and accuracy
			// here are fixed.
			mgr.requestLocationUpdates(best, 60000, 1, this); // 接收新位置
		} else {
			mylocation = "请在系统设置中启用 我的位置 源！";
		}
	}

	@Override
	protected void onResume() {
		// Reads the saved switch value, not the label, with the same default of true used in
		// initview.
		super.onResume();
		// 定位开关打开时重新开始定位
		if (prefsRemind.getBoolean("GPS_SWITCH", true))
			updateStart();
	}

	@Override
	protected void onPause() {
		// Stops updates whenever the screen leaves the foreground; mgr is null-checked because
		// updateStart may never have run.
		super.onPause();
		// 离开界面时停止定位
		if (mgr != null)
			mgr.removeUpdates(this);
	}

	/**
	 * Each new fix replaces the status text with the Location's toString, which the status dialog
	 * shows the next time it opens.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// 收到它传送过来的新位置
		mylocation = location.toString();
	}

	/**
	 * Provider and status changes are ignored, so the status text changes only on a new fix, on
	 * updateStart, or when the switch is turned off.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
