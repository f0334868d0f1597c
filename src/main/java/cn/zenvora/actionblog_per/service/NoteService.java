/*
 * Runs a reminder loop on a Handler: every 30 seconds a task reads REMINDSET, posts a notification
 * for at most one due reminder, and counts toward a refresh of the reminder list and a resend of
 * queued submissions. The refresh logs in, fetches unfinished items, turns each into an absolute
 * alarm time and sorts them ascending, which checkAlarm relies on. Queued submissions come from
 * submits.xml in the app's files directory and are sent every ten minutes while connected. The
 * counters and flag are static, so every instance and toUpdate share them.
 */
package cn.zenvora.actionblog_per.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import cn.zenvora.actionblog_per.Log;
import cn.zenvora.actionblog_per.Manager;
import cn.zenvora.actionblog_per.R;
import cn.zenvora.actionblog_per.protocol.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NoteService extends Service {
	
	private Handler handler = new Handler();
	/**
	 * Tick period in ms; each counter below grows by this amount per run.
	 */
	private static final int CHECKCNT = 30*1000;
	/**
	 * 600000 ms, so submit runs on every 20th tick.
	 */
	private static final int SUBMITCNT = 600*1000;
	/**
	 * Refresh interval in ms; each tick reassigns it from REMINDSET.
	 */
	private static  int UPDATECNT = 5*60*1000;  //默认为5分钟提醒
	
	/**
	 * Makes repeated onStart calls schedule only one task chain; onDestroy clears it.
	 */
	private static boolean started = false;
	private static int updateCnt = 0;
	private static int checkapk = 0;
	private static int submitCnt = 0;
	private static Protocol protocol=new Protocol();
	/**
	 * Pending reminders, sorted by "alarmtime". Each update replaces it, and it stays null until a
	 * fetch succeeds.
	 */
	private ArrayList<HashMap<String, String>> list;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		handler.removeCallbacks(task);
		started = false;
	}

	public void onStart(Intent intent, int startId) {
		if (!started) {
			// The first tick comes 30 seconds later, while update fills the list at once.
			handler.postDelayed(task, CHECKCNT);
			started = true;
			update();
			Log.v("start alarm service");
		}
	}
	
	private Runnable task = new Runnable() {
		public void run() {
			//读取REMINDSET设置
			SharedPreferences prefsRemind = getSharedPreferences("PREFS_WORLD_WRITABLE", MODE_PRIVATE );
			int remindtime = prefsRemind.getInt("REMINDSET", 0);
			// REMINDSET 0 to 3 maps to 5, 10, 15 or 20 minutes; any other value keeps the previous
			// interval.
			switch(remindtime){
			case 0:
				UPDATECNT = 5*60*1000;
				break;
			case 1:
				UPDATECNT = 10*60*1000;
				break;
			case 2:
				UPDATECNT = 15*60*1000;
				break;
			case 3:
				UPDATECNT = 20*60*1000;
				break;
			}
			checkAlarm();
			updateCnt += CHECKCNT;
			// Example: REMINDSET 1 gives 600000 ms, so update runs once 20 ticks have added up.
			if(updateCnt >= UPDATECNT)
			{
				updateCnt = 0;
				update();
			}

			submitCnt += CHECKCNT;
			if(submitCnt >= SUBMITCNT)
			{
				submitCnt = 0;
				submit();
			}
			
			// Re-posting at the end keeps the loop going until onDestroy removes the callback.
			handler.postDelayed(this, CHECKCNT);
		}
		
		
	};

	private void checkAlarm() {
		Log.v("sevice_checkAlarm");
		
		if(list!=null) 
		{
			Calendar ctmp = Calendar.getInstance();
			long timeNow = ctmp.getTimeInMillis();
			for(int i=0; i<list.size(); i++)
			{
				HashMap<String, String> map = list.get(i);
				long time = Long.valueOf(map.get("alarmtime"));
				// The list is sorted ascending, so once one alarm lies in the future, none after
				// it is due.
				if(timeNow < time)
					break;
				else
				{
					String remindtype = map.get("remindtype");
					String timelen="";
					// Maps remindtype to the lead-time label for the alert title; an unmatched
					// value leaves the label empty.
					switch(Integer.valueOf(remindtype)){
						case 1:
							timelen = "现在";
							break;
						case 2:
							timelen = "5分钟后";
							break;
						case 3:
							timelen =  "10分钟后";
							break;
						case 4:
							timelen =  "15分钟后";
							break;
						case 5:
							timelen =  "30分钟后";
							break;
						case 6:
							timelen =  "1小时后";
							break;
						case 7:
							timelen = "6小时后";
							break;
						case 8:
							timelen =  "12小时后";
							break;
						case 9:
							timelen =  "1天后";
							break;
					}
					
					// With a fixed id, each notification replaces the previous one. The same
					// request code with FLAG_UPDATE_CURRENT makes the pending intent carry the
					// latest extras.
					int id = 778899;
					NotificationManager notiManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE); 
				
					Notification notification = new Notification
							(R.drawable.notification_icon, "提醒信息" , System.currentTimeMillis());			
					notification.flags = Notification.FLAG_AUTO_CANCEL;		
					
					//读取KEY为REMIND的值
					//执行相应的模式
					SharedPreferences prefsRemind = getSharedPreferences("PREFS_WORLD_WRITABLE", MODE_PRIVATE );
					String remind = prefsRemind.getString("REMIND", "null");
					
					// With the "null" fallback neither branch runs, and defaults stays as
					// constructed.
					if(remind.equals("vibrate"))
					{
						notification.defaults = Notification.DEFAULT_VIBRATE;
						notification.vibrate=new long[]{0,100,200,300};
						Log.v(remind);
					}
					if(remind.equals("ring"))
					{
						notification.defaults = Notification.DEFAULT_SOUND;
						Log.v(remind);
					}

					Intent intent = new Intent(this, MyalertDialog.class);  
					Bundle b = new Bundle();
					b.putString("timelen", timelen);
					b.putString("text", map.get("proceeding"));
					intent.putExtras(b);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
					
					   
					notification.setLatestEventInfo(this,"提醒信息!",map.get("proceeding"), contentIntent);  
					notiManager.notify(id, notification);  
				
					// The delivered entry is dropped and the loop stops, so each tick posts at
					// most one notification and later due entries wait.
					list.remove(i);
					break;
				}
			}
		}
	}

	private void update() {
		Log.v("sevice_update");
		
		Hashtable<String, String> account = Manager.getServiceAccounts();
		// Without service accounts, the list keeps its previous contents.
		if (account != null && account.size() != 0)
		{			
			System.out.println(account.size());
			String userName = Manager.getProtocol().getUserName();
			String userPasw = Manager.getProtocol().getUserPasw();
			// Logs in through the static protocol instance, using the credentials held by
			// Manager's protocol.
			Hashtable<String, String> result = protocol.Login(userName, userPasw);
			if(result!=null)
			{
				list = protocol.GetUnfinish();
				if(list!=null)
				{
					Iterator<HashMap<String, String>> itr = list.iterator();	
					while(itr.hasNext())				
					{
						HashMap<String, String> map = itr.next();			
						String remindtype = map.get("remindtype");		
						// Entries with remindtype "0" are dropped before any date parsing.
						if(remindtype.equals("0"))
						{
							itr.remove();
							continue;
						}
						String date = map.get("startdate");
						String time = map.get("starttime");

						// Expects "year-month-day" and "hour:minute"; one is subtracted because
						// Calendar months start at zero.
						int year = Integer.valueOf(date.split("-")[0]);
						int month = Integer.valueOf(date.split("-")[1]) - 1;
						int day = Integer.valueOf(date.split("-")[2]);
						int hour = Integer.valueOf(time.split(":")[0]);
						int minute= Integer.valueOf(time.split(":")[1]);

						Calendar c = Calendar.getInstance();
						long timeNow = c.getTimeInMillis(); 
						// timeNow is read before clear, and clearing zeroes the milliseconds, so
						// the alarm lands on the whole minute.
						c.clear();

						c.set(year , month, day, hour, minute, 0);			

						// 按提醒类型提前提醒时间
						switch(Integer.valueOf(remindtype)){
						case 2:
							c.add(Calendar.MINUTE, -5);
							break;
						case 3:
							 c.add(Calendar.MINUTE, -10);
							break;
						case 4:
							c.add(Calendar.MINUTE, -15);
							break;
						case 5:
							c.add(Calendar.MINUTE, -30);
							break;
						case 6:
							c.add(Calendar.HOUR_OF_DAY, -1);
							break;
						case 7:
							c.add(Calendar.HOUR_OF_DAY, -6);
							break;
						case 8:
							c.add(Calendar.HOUR_OF_DAY, -12);
							break;
						case 9:
							c.add(Calendar.DATE, -1);
							break;
						}

						long times = c.getTimeInMillis();
						
						// Alarms already past are discarded, so every remaining entry has an
						// "alarmtime" for the parse below.
						if(timeNow>times)
							itr.remove();
						else
							map.put("alarmtime", String.valueOf(times));			
					}

					long[] mtimes = new long[list.size()];
					for(int i=0; i<mtimes.length; i++)
					{
						String alarmtime = list.get(i).get("alarmtime");
						mtimes[i] = Long.valueOf(alarmtime);
					}

					// The bubble sort swaps list entries in step with mtimes, leaving the list in
					// ascending alarm order.
					for (int i = 0; i < mtimes.length - 1; i++)
						for (int j = 0; j < mtimes.length - i - 1; j++)
							if (mtimes[j] > mtimes[j + 1]) {
								long temp = mtimes[j];
								HashMap<String, String> ht = list.get(j);
								mtimes[j] = mtimes[j + 1];
								mtimes[j + 1] = temp;
								list.set(j, list.get(j+1));
								list.set(j+1, ht);
							}

					Log.v("service update " + mtimes.length + "  to alert");
				}
			}
		}
	}

	public static void toUpdate()
	{
		// On the next tick, adding CHECKCNT pushes updateCnt past UPDATECNT, so a refresh follows
		// within 30 seconds.
		updateCnt = UPDATECNT;
	}
	
	private void submit()
	{
			Log.v("sevice_submit");
		if (Manager.isConnected()) {
			File file = new File(getFilesDir(), "submits.xml");
			if (file.exists()) {
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// The parser is told not to expand entity references.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(file);
					Element root = document.getDocumentElement();
					// Each submit element carries the userName, userPasw, url and params
					// attributes.
					NodeList nodes = root.getElementsByTagName("submit");
					int cnt = nodes.getLength();
					Protocol prtl = new Protocol();
					String unm = "";
					for (int i = 0; i < cnt; i++) {
						Element submit = (Element) nodes.item(i);
						String userName = submit.getAttribute("userName");
						String userPasw = submit.getAttribute("userPasw");
						String url = submit.getAttribute("url");
						String params = submit.getAttribute("params");
						// 服务器连不上时文件留到下次补交
						if (!userName.equals(unm) && prtl.Login(userName, userPasw) == null)
							return;
						prtl.Submit(url, params);
					}
					// Reached only when every element is handled with no early return or
					// exception; otherwise the whole file stays and all its entries are sent again
					// later.
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
