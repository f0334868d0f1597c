package cn.zenvora.actionblog_per;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenvora.actionblog_per.stub.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric hosts it. Starts the server stand-in (stubs/) on 127.0.0.1, points the
 * setting actionblog.server at it, launches the launcher activity Login and prints what its screen shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		System.out.println("server: " + Server.start());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screen: " + login.getClass().getName());
		print(login.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : "";
			String hint = t.getHint() != null ? " (" + t.getHint() + ")" : "";
			System.out.println("  " + v.getClass().getSimpleName() + ": " + text + hint);
		} else if (v.getContentDescription() != null) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + v.getContentDescription());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
