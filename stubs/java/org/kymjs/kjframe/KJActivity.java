/*
 * Stand-in for KJFrame's KJActivity (org.kymjs.kjframe), an Android utility library that no
 * registry serves. Written from the app's callers: onCreate joins KJActivityStack and calls
 * setRootView(); onClick and initData are empty hooks.
 */
package org.kymjs.kjframe;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.kymjs.kjframe.ui.KJActivityStack;

public abstract class KJActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KJActivityStack.create().addActivity(this);
		setRootView();
	}

	/** Sets the screen's content; called from onCreate. */
	public abstract void setRootView();

	/** Loads the screen's data; subclasses override it and call it themselves. */
	public void initData() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		KJActivityStack.create().removeActivity(this);
		super.onDestroy();
	}
}
