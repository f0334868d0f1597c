/*
 * Declares an empty activity with no behavior beyond Activity's own.
 */
package cn.zenvora.actionblog_per.add;

import android.app.Activity;

public class InfoBlueprint extends Activity {
}
