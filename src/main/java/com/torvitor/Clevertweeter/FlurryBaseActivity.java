package com.torvitor.Clevertweeter;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Base for the app's activities: each one opens an analytics session while it is started.
 */
public class FlurryBaseActivity extends Activity {

	static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	@Override
	protected void onStart() {
		super.onStart();
		// One session per start/stop pair. Subclasses that override these must call super.
		FlurryAgent.onStartSession(this, FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
