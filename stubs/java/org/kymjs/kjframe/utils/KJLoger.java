/*
 * Stand-in for KJFrame's KJLoger (org.kymjs.kjframe.utils), a library that no registry serves:
 * debug lines go to Android's log.
 */
package org.kymjs.kjframe.utils;

import android.util.Log;

public class KJLoger {
	public static void debug(String msg) {
		Log.d("KJLoger", String.valueOf(msg));
	}
}
