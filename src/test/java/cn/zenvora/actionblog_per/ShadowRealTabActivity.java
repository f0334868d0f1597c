package cn.zenvora.actionblog_per;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Lets TabActivity run its own getTabHost under Robolectric, whose default shadow hands out a TabHost that
 * is not in the window, so that Material's tab content is found as on a device.
 */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowActivityGroup {
}
