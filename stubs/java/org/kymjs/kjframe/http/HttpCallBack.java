/*
 * Stand-in for KJFrame's HttpCallBack (org.kymjs.kjframe.http), a library that no registry
 * serves. KJHttp calls these on the main thread: onPreStart, then onSuccess or onFailure, then
 * onFinish.
 */
package org.kymjs.kjframe.http;

public abstract class HttpCallBack {

	public void onPreStart() {
	}

	public void onSuccess(String t) {
	}

	/** errorNo is -1 when the server could not be reached, else the HTTP status. */
	public void onFailure(int errorNo, String strMsg) {
	}

	public void onFinish() {
	}
}
