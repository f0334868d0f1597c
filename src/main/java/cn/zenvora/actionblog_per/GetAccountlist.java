/*
 * Shows the saved accounts in a small list window near the top of the screen and returns the
 * chosen name to the activity that started it. onCreate loads the name-to-password table through
 * Manager, addItem builds a row for each name with a separator line under it, and setOnlistener
 * wires each row. Tapping a name returns it; tapping the button beside it deletes that account and
 * hides the row, and usercount closes the window once no rows remain.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Hashtable;

public class GetAccountlist extends Activity {
	LinearLayout layout;
	String reuser;
	ScrollView sv;
	Hashtable<String, String> users;
	int usercount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Manager finds the account file through _context, so this must be set before getAccounts
		// runs.
		Manager._context = this;
		users = Manager.getAccounts();

		// Names come out in the Hashtable's iteration order, which is neither sorted nor the order
		// they were saved.
		int len = users.keySet().size();
		usercount = len;
		String[] items = new String[len];
		Boolean[] choose = new Boolean[len];
		for (int i = 0; i < len; i++) {
			items[i] = (String) users.keySet().toArray()[i];
			choose[i] = false;
		}
		WindowManager.LayoutParams lp = this.getWindow()
				.getAttributes();

		// 使在屏幕上方显示
		lp.gravity = Gravity.TOP;
		// With Gravity.TOP, y is an offset down from the top edge, so the window sits 80 pixels
		// below it.
		lp.y = 80;
		this.getWindow().setAttributes(lp);
		
		layout = new LinearLayout(this);
		layout.setLayoutParams(LP_MF);
		layout.setOrientation(LinearLayout.VERTICAL);

		addItem(len, items);
		setContentView(layout);
	}

	private LinearLayout.LayoutParams LP_RF = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);

	/**
	 * The outer list is a fixed box of 230 by 300 pixels, and each name's text takes 180 pixels of
	 * that width.
	 */
	private LinearLayout.LayoutParams LP_MF = new LinearLayout.LayoutParams(
			230, 300);

	private LinearLayout.LayoutParams LP_tv = new LinearLayout.LayoutParams(
			180, LinearLayout.LayoutParams.FILL_PARENT);

	private LinearLayout.LayoutParams LP_im = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * For each of the first num names it adds a horizontal row (name, then delete button) and then
	 * a separator line, so num must not exceed info.length.
	 */
	private void addItem(int num, String[] info) {

		LinearLayout llay[] = new LinearLayout[num];
		LinearLayout lline[] = new LinearLayout[num];
		TextView tv[] = new TextView[num];
		ImageButton imButton[] = new ImageButton[num];

		for (int i = 0; i < num; i++) {
			tv[i] = new TextView(this);
			imButton[i] = new ImageButton(this);
			llay[i] = new LinearLayout(this);
			lline[i] = new LinearLayout(this);
			lline[i].setBackgroundResource(R.drawable.whiteline);
			lline[i].setLayoutParams(LP_RF);

			tv[i].setText(info[i]);
			tv[i].setPadding(10, tv[i].getPaddingTop() + 5, tv[i]
					.getPaddingRight(), tv[i].getPaddingBottom() + 5);
			tv[i].setLayoutParams(LP_tv);

			imButton[i].setBackgroundResource(R.drawable.userdel_btn);

			imButton[i].setLayoutParams(LP_im);

			llay[i].setLayoutParams(LP_RF);
			llay[i].setOrientation(LinearLayout.HORIZONTAL);
			llay[i].addView(tv[i]);
			llay[i].addView(imButton[i]);
			layout.addView(llay[i]);
			layout.addView(lline[i]);

			// The row and its separator are both passed so that a delete can hide them together.
			setOnlistener(tv[i], imButton[i], i, llay[i], lline[i]);
		}
	}

	private void setOnlistener(final TextView tv, ImageButton im, int item,
			final View ll, final View lline) {
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent();
				// The text shown is the account name, which is also the key Login uses to look up
				// the password.
				it.putExtra("user", tv.getText().toString());

				setResult(RESULT_OK, it);

				finish();
			}
		});

		im.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("buxing?");
				// The account is removed from the file before the row is hidden. When the count
				// reaches zero the window finishes without setResult, so the caller gets
				// RESULT_CANCELED and null data.
				Manager.delAccounts(tv.getText().toString());
				usercount--;
				if (usercount == 0)
					finish();
				else {
					
					ll.setVisibility(View.GONE);
					lline.setVisibility(View.GONE);
				}
			}
		});
	}
}
