/*
 * Shows a reminder opened from NoteService's notification, with the "timelen" and "text" extras as
 * title and body. Its options menu stores the REMIND preference ("ring" or "vibrate") that
 * NoteService reads when it builds later notifications. A background thread closes the screen
 * after one minute.
 */
package cn.zenvora.actionblog_per.service;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cn.zenvora.actionblog_per.R;

public class MyalertDialog extends Activity implements Runnable{
	
	private SharedPreferences prefsRemind;
	SharedPreferences.Editor prefsRemindEditor;
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.alertdialog);  
        // Same preference file name that NoteService reads, so a choice made here reaches the
        // service.
        prefsRemind = getSharedPreferences("PREFS_WORLD_WRITABLE", MODE_PRIVATE );
		prefsRemindEditor= prefsRemind.edit();
          
        Bundle b = this.getIntent().getExtras();  
        // Both keys must be present; if either is missing, the layout's default texts stay.
        if(b != null && b.keySet().contains("timelen") && b.keySet().contains("text")) {
            TextView title = (TextView) findViewById(R.id.alertdialog_title);
            TextView text = (TextView) findViewById(R.id.alertdialog_text);
            title.setText("计划"+b.getString("timelen") +"进行:");
            text.setText(b.getString("text"));
        }
        new Thread(this).start();
    }
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, 0, 0, "设置为铃声提醒");
    	menu.add(0, 1, 0, "设置为震动提醒");
    	menu.add(0, 2, 0, "返回");
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
    	super.onOptionsItemSelected(item);
    	switch(item.getItemId()){
    	case 0:
			// commit writes synchronously, so the next notification NoteService builds sees the
			// new value.
			prefsRemindEditor.putString("REMIND", "ring");
			prefsRemindEditor.commit();
			break;
    	case 1:
			prefsRemindEditor.putString("REMIND", "vibrate");
			prefsRemindEditor.commit();
			break;
    	case 2:
    		finish();
			break;		
    	}
    	return false;
    }
    
    //闹钟消失
	@Override
	public void run() {
		try {
			// 1 * 60 * 1000 ms is one minute; if the sleep is interrupted, the trace is printed
			// and finish still runs at once.
			Thread.sleep(1 * 60 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
	}
}
