/*
 * Logs the action of each broadcast it receives and does nothing else.
 */
package cn.zenvora.actionblog_per.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zenvora.actionblog_per.Log;

public class SystemBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Action string of the system broadcast sent once the device finishes booting.
	 */
	private static final String SYS_BOOT = "android.intent.action.BOOT_COMPLETED";
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		Log.v("receive a broadcast :" + intent.getAction());
	}
}
