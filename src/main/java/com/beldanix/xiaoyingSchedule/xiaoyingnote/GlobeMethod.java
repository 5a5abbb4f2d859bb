/*
 * Wraps two system services. The connectivity service answers a yes/no network check, and the
 * input method service hides or shows the soft keyboard.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * App-wide helpers for the network state and the soft keyboard.
 */
public class GlobeMethod {

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so null reads as
		// offline.
		return info != null && info.isConnected();
	}

	/**
	 * Hides the soft keyboard for the window that holds view.
	 */
	public static void hideKeyBoard(Activity act, View view) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view only supplies the window token, so any attached view in that window works.
		// Flags 0 hide the keyboard without conditions.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Shows the soft keyboard: for the focused view, or, while nothing has focus yet (a screen
	 * that is opening), for the window.
	 */
	public static void keyBoard(Activity act) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = act.getCurrentFocus();
		if (focus != null) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
		} else {
			// toggleSoftInput flips the keyboard's state, so calling it while the keyboard is
			// already up hides it instead.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}
}
