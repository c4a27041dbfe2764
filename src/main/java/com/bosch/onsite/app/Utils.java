/*
 * Static helpers: styleActionBar sets up an action bar for up navigation with an optional title
 * and icon, and two checks compare the running SDK level with Honeycomb and Jelly Bean.
 */
package com.bosch.onsite.app;

import android.app.ActionBar;
import android.os.Build;

/**
 * Static helpers shared by the app's screens: the action bar look and the platform version checks.
 */
public class Utils {

	/**
	 * Shows the home button as "up" and sets the title and icon when given. A null title keeps the
	 * current one and an icon of 0 keeps the app icon. A null bar is ignored.
	 */
	public static void styleActionBar(ActionBar bar, String sTitle, int icon) {
		if (bar == null) {
			return;
		}
		// The first call shows the up caret; the second makes the home area clickable.
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		if (sTitle != null) {
			bar.setTitle(sTitle);
		}
		if (icon != 0) {
			bar.setIcon(icon);
		}
	}

	/**
	 * True on API level 11 and later.
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * True on API level 16 and later.
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
