/*
 * Shows one shared article: the "id" and "type" extras from the launching intent go to the
 * protocol's GetShareresource, and the returned table's "title" and "content" fill the two text
 * views. Opening the options menu starts NotePad instead of showing menu items.
 */
package cn.zenvora.actionblog_per.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import cn.zenvora.actionblog_per.Manager;
import cn.zenvora.actionblog_per.NotePad;
import cn.zenvora.actionblog_per.R;

import java.util.Hashtable;

/**
 *主界面显示的文章内容显示界面
 */

public class ContentShow extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contentshow);
		Bundle bd = this.getIntent().getExtras();
		// Without extras nothing is looked up, and both views keep the text from the layout.
		if(bd!=null)
		{
			TextView tv_con = (TextView) findViewById(R.id.tv_conshow);
			TextView tv_title = (TextView) findViewById(R.id.tv_title);
			String id = bd.getString("id");
			String type = bd.getString("type");
			Hashtable<String, String> res = Manager.getProtocol().GetShareresource(id, type);
			// A null result leaves the content view as inflated and puts a fixed apology in the
			// title view.
			if(res!=null)
			{
				String content = res.get("content");
				String title = res.get("title");
				tv_con.setText(content);
				tv_title.setText(title);
			}
			else 
				tv_title.setText("很抱歉，文章含有非法字符无法正常显示！");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single placeholder item gives the menu something to open, so onMenuOpened gets
		// called.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		Intent it = new Intent();
		it.setClass(this, NotePad.class);
		startActivity(it);
		// Returns false rather than the super result, so opening the menu only launches NotePad.
		return false;
	}

}
