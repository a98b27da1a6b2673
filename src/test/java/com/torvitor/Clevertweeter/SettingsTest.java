/*
 * Checks the settings tab and the on/off switch of MainActivity under Robolectric. Ticking boxes,
 * choosing spinner items and typing search terms must store the values, show or hide warnings, and
 * start, stop or restart the responder service where the tests expect it. Each test opens the app
 * signed in, and the helpers run settle after every change so that queued work is done before the
 * asserts read stored values.
 */
package com.torvitor.Clevertweeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

	private MainActivity openSettings() throws Exception {
		signIn();
		MainActivity main = launchMain();
		tap(main, R.id.tabSettings);
		return main;
	}

	private static void pick(MainActivity main, int spinner, int position) {
		((Spinner) main.findViewById(spinner)).setSelection(position);
		// settle runs the work that the selection queued on the main looper before the stored
		// value is read.
		settle();
	}

	private static void typeSearchTerms(MainActivity main, String terms) {
		EditText field = main.findViewById(R.id.txtSearchTerms);
		// Focus is taken before the text is set and cleared after it, as when a user types and
		// then leaves the field.
		assertTrue(field.requestFocus());
		field.setText(terms);
		field.clearFocus();
		settle();
	}

	@Test
	public void settingsAreSavedAndWarnAboutSpamAndMissingSearchTerms() throws Exception {
		MainActivity main = openSettings();
		tap(main, R.id.checkRespondToFollowers);
		assertTrue(TwitterNotifier.getRespondToFollowers(app));
		// Answering followers shows no spam warning by itself; choosing the Reply style is what
		// makes it visible.
		assertEquals(View.GONE, main.findViewById(R.id.txtFollowersSpam).getVisibility());
		pick(main, R.id.followersRespondStyleSpinner, ResponseMethod.Reply.ordinal());
		assertEquals(ResponseMethod.Reply, TwitterResponderService.getFollowersResponseMethod(app));
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtFollowersSpam).getVisibility());

		// Frequency positions map to minutes: 1 is 3 minutes (180000 ms), 3 is 12 minutes (720000
		// ms), and in a later test 4 is 20 minutes.
		pick(main, R.id.respondFrequencySpinner, 3);
		assertEquals(12 * 60000, TwitterResponderService.getResponseInterval(app));
		// The first change is not expected to stop the service; the second is expected to stop it
		// and start it again.
		assertNull(shadowOf(app).getNextStoppedService());
		pick(main, R.id.respondFrequencySpinner, 1);
		assertEquals(3 * 60000, TwitterResponderService.getResponseInterval(app));
		assertEquals(TwitterResponderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(TwitterResponderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		tap(main, R.id.checkRespondToSearches);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// With no search terms saved, ticking searches shows a warning, and after its positive
		// button searches stay off.
		assertTrue(shadowOf(warning).getMessage().toString().contains("haven't given any search terms"));
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(TwitterNotifier.getRespondToSearches(app));
	}

	@Test
	public void searchTermsKeepQuotedPhrasesWholeAndAreNotSavedWhileAQuoteIsOpen() throws Exception {
		MainActivity main = openSettings();
		typeSearchTerms(main, "robots \"lemon cake\" \"weather\"");
		// Quoted phrases stay single terms and are stored with their quotes removed, while the
		// text form gives back exactly what was typed.
		assertEquals("robots \"lemon cake\" \"weather\"", TwitterNotifier.getSearchTermsAsString(app));
		assertEquals(new HashSet<String>(Arrays.asList("robots", "lemon cake", "weather")),
				app.getSharedPreferences("PREFS_TwitterNotifier", 0).getStringSet("PREFS_searchTerms", null));

		typeSearchTerms(main, "robots \"lemon");
		// An unclosed quote leaves the earlier terms in place.
		assertEquals("robots \"lemon cake\" \"weather\"", TwitterNotifier.getSearchTermsAsString(app));
	}

	@Test
	public void spinnersShowTheSavedStylesAndFrequencyAndKeepThem() throws Exception {
		TwitterResponderService.setMentionsResponseMethod(ResponseMethod.RT, app);
		TwitterResponderService.setFollowersResponseMethod(ResponseMethod.Randomise, app);
		TwitterResponderService.setFollowingResponseMethod(ResponseMethod.PlainWithOriginal, app);
		TwitterResponderService.setSearchesResponseMethod(ResponseMethod.Plain, app);
		TwitterResponderService.setResponseInterval(20 * 60000, app);
		MainActivity main = openSettings();

		int[] spinners = { R.id.mentionsRespondStyleSpinner, R.id.followersRespondStyleSpinner, R.id.followingRespondStyleSpinner,
				R.id.searchRespondStyleSpinner, R.id.respondFrequencySpinner };
		// Expected positions for the saved values, in order: RT 2, Randomise 5, PlainWithOriginal
		// 3, Plain 1, and 20 minutes 4.
		int[] positions = { 2, 5, 3, 1, 4 };
		for (int i = 0; i < spinners.length; i++) {
			assertEquals(positions[i], ((Spinner) main.findViewById(spinners[i])).getSelectedItemPosition());
		}
		// Filling the spinners on open must not overwrite the saved values.
		assertEquals(ResponseMethod.RT, TwitterResponderService.getMentionsResponseMethod(app));
		assertEquals(ResponseMethod.Randomise, TwitterResponderService.getFollowersResponseMethod(app));
		assertEquals(ResponseMethod.PlainWithOriginal, TwitterResponderService.getFollowingResponseMethod(app));
		assertEquals(ResponseMethod.Plain, TwitterResponderService.getSearchesResponseMethod(app));
		assertEquals(20 * 60000, TwitterResponderService.getResponseInterval(app));
	}

	@Test
	public void theSwitchStartsAndStopsTheResponderAndWarnsWithoutASource() throws Exception {
		signIn();
		MainActivity main = launchMain();
		tap(main, R.id.switchOnOff);
		assertEquals("ON", text(main, R.id.txtOnOff));
		assertEquals(TwitterResponderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With no source chosen, turning the responder on also shows a warning.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("haven't selected who"));

		// Robolectric does not add started services to ActivityManager's list on its own, so the
		// responder is listed as running by hand before the second tap turns it off.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, TwitterResponderService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		tap(main, R.id.switchOnOff);
		assertEquals("OFF", text(main, R.id.txtOnOff));
		assertEquals(TwitterResponderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
