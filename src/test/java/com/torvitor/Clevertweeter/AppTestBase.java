package com.torvitor.Clevertweeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standins.CleverbotStandIn;
import standins.ConsoleHost;
import standins.TwitterStandIn;

/**
 * Runs the app under Robolectric against the Twitter and Cleverbot stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	/**
	 * One server for all tests: twitter4j keeps the authorisation URL it read first.
	 */
	protected static TwitterStandIn twitter;
	protected CleverbotStandIn cleverbot;

	@Before
	public void startStandIns() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static twitter server is started once and only reset between tests. cleverbot gets a
		// new server for each test and is stopped after it.
		if (twitter == null) {
			twitter = new TwitterStandIn().start();
		}
		twitter.reset();
		// Re-pointed before every test, because a test may aim twitter4j elsewhere, as
		// MainScreenTest does.
		twitter.pointTwitter4jHere();
		cleverbot = new CleverbotStandIn().start();
		cleverbot.pointProxyHere();
	}

	@After
	public void stopStandIn() {
		cleverbot.stop();
	}

	/** Runs the main looper until the app's background work is done and handed back. */
	public static void settle() {
		ConsoleHost.settle();
	}

	/** Lets time pass on the app's clock, second by second. */
	public static void advance(int seconds) {
		for (int i = 0; i < seconds; i++) {
			// idleFor moves the main looper's clock one second. settle then lets any background
			// work started by due tasks finish before the next second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			settle();
		}
	}

	/** Signs in as the stand-in's own account, as ConnectActivity and the browser do. */
	protected void signIn() throws Exception {
		CleverTwitterAPI api = CleverTwitterAPI.LoadFromDisk(app);
		// A one-element array so the lambda can hand the URL out.
		String[] url = new String[1];
		api.getAuthorizationURL((sender, data) -> url[0] = data);
		settle();
		// Runs only after settle, so url[0] holds the authorisation page. The verifier comes from
		// the redirect, as it would after the browser.
		api.setVerifier(CleverTwitterAPI.getVerifierFromIntentData(approve(url[0])), sender -> { });
		settle();
	}

	/** The browser at the stand-in's authorisation page: where it is sent back to. */
	protected static Uri approve(String authorizationUrl) throws Exception {
		return Uri.parse(ConsoleHost.approvedRedirect(authorizationUrl));
	}

	protected MainActivity launchMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	protected ServiceController<TwitterResponderService> startResponder() {
		// Flags 0 and start id 1.
		ServiceController<TwitterResponderService> service = Robolectric.buildService(TwitterResponderService.class).create().startCommand(0, 1);
		settle();
		return service;
	}

	/** The app's own tweets, newest first. */
	protected List<TwitterStandIn.Tweet> ownTweets() {
		return twitter.timeline(twitter.ownAccount());
	}

	protected static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected Intent nextStartedActivity() {
		// Each call removes the intent it returns, so repeated calls walk the started activities
		// in order.
		return shadowOf(app).getNextStartedActivity();
	}
}
