/*
 * Tests the main screen end to end against the test Twitter server. Covered are sign-in through
 * the connect screen and browser, the account header and its cache, the tweets tab with its
 * new-tweet counter, credits, info links, tabs, orientation, sign-out and the offline dialog. Most
 * tests sign in through AppTestBase.signIn, then launch MainActivity and settle so background
 * calls have answered.
 */
package com.torvitor.Clevertweeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import twitter4j.Status;

public class MainScreenTest extends AppTestBase {

	@Test
	public void signInGoesFromTheConnectScreenThroughTheBrowserBackToTheMainScreen() throws Exception {
		// Without a saved account, MainActivity starts ConnectActivity.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent connect = nextStartedActivity();
		assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());

		ConnectActivity connectActivity = Robolectric.buildActivity(ConnectActivity.class, connect).setup().get();
		connectActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(connectActivity).isTaskMovedToBack());
		tap(connectActivity, R.id.btnConnect);
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser intent's URL must start with the server's authorisation URL; the failure
		// message shows both.
		assertTrue(browser.getDataString() + " " + twitter.authorizationUrl(), browser.getDataString().startsWith(twitter.authorizationUrl()));

		// Opening MainActivity with the redirect URI that the approved page sends back completes
		// the token exchange.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, approve(browser.getDataString()))).setup().get();
		settle();
		assertTrue(CleverTwitterAPI.LoadFromDisk(app).isLoggedIn());
		assertEquals("@tweeterbot", text(main, R.id.txtHandle));
		// The tweets list holds one row once the answers are in.
		assertEquals(1, ((ListView) main.findViewById(R.id.tweetsList)).getAdapter().getCount());
	}

	@Test
	public void theAccountHeaderComesFromTwitterAndFromItsCacheAtTheNextStart() throws Exception {
		signIn();
		MainActivity first = launchMain();
		assertEquals("Tweeter Bot", text(first, R.id.txtUserName));
		// The first start stores the profile picture and banner under MainUI's keys.
		assertNotNull(ImageLoader.LoadBitmapFromCache(app, MainUI.PROFILEPICTUREIMAGE));
		assertNotNull(ImageLoader.LoadBitmapFromCache(app, MainUI.BANNERIMAGE));
		List<Status> statuses = new ArrayList<Status>(first.uiManager.statuses);

		// Port 1 has no server, so every Twitter call of the next start fails and only cached data
		// can fill the screen.
		System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:1/1.1/");
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Tweeter Bot", text(next, R.id.txtUserName));
		assertEquals("@tweeterbot", text(next, R.id.txtHandle));
		// Checked before settle: the header comes straight from the cache, with the loading
		// animation already hidden.
		assertEquals(View.GONE, next.findViewById(R.id.accountLoadingAnimation).getVisibility());
		settle();
		// Feeding in the earlier statuses shows that rows take their name and handle from the
		// cached user.
		next.uiManager.setStatuses(statuses);
		ListView list = next.findViewById(R.id.tweetsList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Tweeter Bot", text(row, R.id.txtName));
		assertEquals("@tweeterbot", text(row, R.id.txtHandle));
	}

	@Test
	public void theTweetsTabShowsPostedRepliesWithTheirTypeAndCountsThemUntilSeen() throws Exception {
		signIn();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		MainActivity main = screen.get();
		// Leaving the tweets tab lets the new-tweet counter grow unseen.
		tap(main, R.id.tabSettings);
		twitter.post("tweeterbot", "@alice Why do you say so?", -1);
		TwitterResponderService.setRespondTypeForPostID(app, "@alice Why do you say so?", "mention");
		// The stored count of unseen tweets is set by hand to match the one post.
		TwitterResponderService.setNumberOfNewTweets(app, 1);
		// Five seconds of looper time let the screen's periodic refresh pick up the count and the
		// post.
		advance(5);
		assertEquals("1", text(main, R.id.txtNewTweetsCount));
		assertEquals(1, ((ListView) main.findViewById(R.id.tweetsList)).getAdapter().getCount());

		tap(main, R.id.tabTweets);
		ListView list = main.findViewById(R.id.tweetsList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("@alice Why do you say so?", text(row, R.id.txtTweet));
		assertEquals("mention", text(row, R.id.txtType));
		// Opening the tab clears the counter both on screen and in the stored value.
		assertEquals("", text(main, R.id.txtNewTweetsCount));
		assertEquals(0, TwitterResponderService.getNumberOfNewTweets(app));

		screen.destroy();
		// After destroy no refresh may run: the count must stay the same over five more seconds.
		int refreshes = main.uiRefreshCount;
		advance(5);
		assertEquals(refreshes, main.uiRefreshCount);
	}

	@Test
	public void creditsStartAtOneHundredOnlyOnTheFirstRun() throws Exception {
		signIn();
		assertEquals("100 credits", text(launchMain(), R.id.txtNumberOfTweets));
		// A stored value replaces the first-run default at the next launch.
		TwitterResponderService.setNumberOfTweetsLeft(app, 7);
		assertEquals("7 credits", text(launchMain(), R.id.txtNumberOfTweets));
	}

	@Test
	public void infoLinksOpenTheirPagesInTheBrowser() throws Exception {
		signIn();
		MainActivity main = launchMain();
		tap(main, R.id.tabInfo);
		String[] links = { "txtCleverbotLink", "txtClevermessageLink", "txtExistorLink" };
		// Each link's browser URL must end with the matching page, index by index.
		String[] pages = { "id=com.icogno.cleverbot", "id=com.gp.CleverbotSmsResponder", "https://www.company.example" };
		for (int i = 0; i < links.length; i++) {
			tap(main, main.getResources().getIdentifier(links[i], "id", main.getPackageName()));
			Intent browser = nextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString(), browser.getDataString().endsWith(pages[i]));
		}
	}

	@Test
	public void tabsSwitchContentAndIcons() throws Exception {
		signIn();
		MainActivity main = launchMain();
		int[] tabs = { R.id.tabTweets, R.id.tabSettings, R.id.tabInfo };
		int[] contents = { R.id.contentTweets, R.id.contentSettings, R.id.contentInfo };
		int[] icons = { R.id.tweetsiconimage, R.id.settingsiconimage, R.id.infoiconimage };
		int[] blue = { R.drawable.tweets_icon_blue, R.drawable.settings_icon_blue, R.drawable.info_icon_blue };
		int[] grey = { R.drawable.tweets_icon_grey, R.drawable.settings_icon_grey, R.drawable.info_icon_grey };
		// Going from info back to tweets makes every tap a switch from another tab. Only the
		// tapped tab's content shows, and its icon is blue while the others are grey.
		for (int tab = 2; tab >= 0; tab--) {
			tap(main, tabs[tab]);
			for (int i = 0; i < 3; i++) {
				assertEquals(i == tab ? View.VISIBLE : View.GONE, main.findViewById(contents[i]).getVisibility());
				int icon = shadowOf(((ImageView) main.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
				assertEquals(i == tab ? blue[i] : grey[i], icon);
			}
		}
		// With default qualifiers the top panel stays visible; the landscape test below hides it.
		assertEquals(View.VISIBLE, main.findViewById(R.id.topPanel).getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeHidesTheTopPanel() throws Exception {
		signIn();
		assertEquals(View.GONE, launchMain().findViewById(R.id.topPanel).getVisibility());
	}

	@Test
	public void signingOutStopsTheResponderForgetsTheAccountAndOpensTheConnectScreen() throws Exception {
		signIn();
		MainActivity main = launchMain();
		tap(main, R.id.tabSettings);
		tap(main, R.id.btnLogOut);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Signing out waits for the confirm dialog; until its positive button is pressed, the
		// account is still saved.
		assertTrue(CleverTwitterAPI.LoadFromDisk(app).isLoggedIn());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming stops TwitterResponderService, removes the saved tokens and starts
		// ConnectActivity.
		assertEquals(TwitterResponderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(CleverTwitterAPI.LoadFromDisk(app).isLoggedIn());
		assertEquals(ConnectActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutANetworkTheAppSaysSoAndBackSendsItToTheBackground() throws Exception {
		signIn();
		// A null active network makes the main screen show its not-connected dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = launchMain();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("aren't connected"));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		// Back sends the task to the background without finishing the activity.
		assertFalse(main.isFinishing());
	}
}
