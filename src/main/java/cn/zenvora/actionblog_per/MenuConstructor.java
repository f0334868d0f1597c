/*
 * Holds fields for a menu dialog and its view; the constructor stores nothing.
 */
package cn.zenvora.actionblog_per;

import android.app.AlertDialog;
import android.view.View;

public class MenuConstructor
{
	AlertDialog menuDialog;
	View menuView;
	
	public MenuConstructor(String[] menuNameArray, int[] menuIconArray)
	{

		
	}
	
}
