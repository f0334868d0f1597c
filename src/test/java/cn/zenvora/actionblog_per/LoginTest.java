package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import cn.zenvora.actionblog_per.service.NoteService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	private static Login typeAndLogin(String account, String password) {
		Login login = open(Login.class);
		((EditText) login.findViewById(R.id.login_edit_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
		settle();
		return login;
	}

	@Test
	public void paidLoginOpensMainAndStartsService() {
		Server_setPaid();
		Login login = typeAndLogin("zhangsan", "zs123");
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		save.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		Intent main = next(login);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(NoteService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertEquals("0", Manager.getProtocol().getUsertype());
	}

	private static void Server_setPaid() {
		cn.zenvora.actionblog_per.stub.Server.setUsertype("zhangsan", "0");
	}

	@Test
	public void wrongPasswordShakesAndSaysSo() {
		Login login = typeAndLogin("zhangsan", "bad");
		assertEquals("帐号或密码错误", toast());
		assertNull(next(login));
	}
}
