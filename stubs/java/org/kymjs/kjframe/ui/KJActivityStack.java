/*
 * Stand-in for KJFrame's KJActivityStack (org.kymjs.kjframe.ui), a library that no registry
 * serves: the one list of live activities, which AppExit finishes.
 */
package org.kymjs.kjframe.ui;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KJActivityStack {
	private static final KJActivityStack instance = new KJActivityStack();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static KJActivityStack create() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes every activity in the stack; the process itself is left to Android. */
	public void AppExit(Context context) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
