/*
 * Activity lifecycle callbacks that remember, in a static field, the activity most recently
 * created or resumed. The field is cleared only when that same activity is destroyed.
 */
package com.dorrevik.h5game.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 记录当前最上层的Activity；在Application中注册为ActivityLifecycleCallbacks
 */
public class StackManager implements Application.ActivityLifecycleCallbacks {
	private static Activity sCurrentActivity;

	public static Activity getCurrentActivity() {
		return sCurrentActivity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Updated on both creation and resume, so returning to an older activity makes it current
		// again.
		sCurrentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		sCurrentActivity = activity;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Cleared only when the tracked activity itself is destroyed. After pausing or stopping,
		// it is still returned.
		if (sCurrentActivity == activity) {
			sCurrentActivity = null;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
