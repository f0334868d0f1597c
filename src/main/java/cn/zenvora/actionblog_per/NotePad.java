/*
 * Shows a note editor whose close icon discards the text, and whose "today" icon saves any
 * non-empty text as a note for the current date through Manager.getProtocol().AddDayNote. A
 * successful save shows a success toast and closes the screen; a failed save shows a failure toast
 * and keeps the text open for editing.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotePad extends Activity {
	private Calendar c;
	private Date nowDate;
	private ImageView del;
	private EditText pad_con;
	private ImageView Today;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.notepad);
		// The calendar and date are captured once here, so a saved note carries the time the
		// screen opened, not the time of the tap.
		c = Calendar.getInstance();//获得当前时间
		nowDate = new Date();
		del = (ImageView)this.findViewById(R.id.notepad_del);
		del.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				finish();
			}});
		pad_con = (EditText)this.findViewById(R.id.notepad_text);
		Today = (ImageView)this.findViewById(R.id.pad_to_day);
		Today.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				String Content = pad_con.getText().toString();
				boolean empty = TextUtils.isEmpty(Content);
				// Empty text makes the tap do nothing, with no toast shown.
				if(!empty){
					DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
					// Start is hour:minute and end is one hour later, with unpadded numbers: at
					// 9:05 this sends "9:5" and "10:5". In the 23:00 hour the end stays on the same
					// date, at 23:59.
					if(Manager.getProtocol().AddDayNote("低", "0", "0", df1.format(nowDate), df1.format(nowDate), String.valueOf(c.get(Calendar.HOUR_OF_DAY))+":"+
							String.valueOf(c.get(Calendar.MINUTE)), c.get(Calendar.HOUR_OF_DAY) == 23 ? "23:59" : String.valueOf(c.get(Calendar.HOUR_OF_DAY)+1)+":"+
							String.valueOf(c.get(Calendar.MINUTE)), "0", "0", "0", "", "", "0", "0", "0", Content, "", "", "", "", "2", "", "", "", ""))
					{
						Toast.makeText(getApplicationContext(), R.string.save_success_info,Toast.LENGTH_SHORT).show();
						// The screen only closes on success, so after a failure the typed text is
						// still there to retry.
						finish();
					}else
					{					
						Toast.makeText(getApplicationContext(), R.string.save_failed_info,Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
}
