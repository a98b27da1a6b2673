/*
 * Tests in-app purchases from the main screen, where btnMoreTweets opens the purchase dialog. An
 * unpaid purchase changes nothing, a paid pack of 500 adds credits and is consumed, and an
 * unlimited purchase is shown and restored from the store at the next start.
 */
package com.torvitor.Clevertweeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.torvitor.Clevertweeter.inappbilling.IabHelper;
import com.torvitor.Clevertweeter.inappbilling.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends AppTestBase {

	private Dialog openPurchases(MainActivity main) {
		tap(main, R.id.btnMoreTweets);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void buy(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		settle();
	}

	@Test
	public void aPurchaseIsRefusedUnpaidAndOncePaidAddsCreditsAndIsConsumed() throws Exception {
		signIn();
		MainActivity main = launchMain();
		Dialog dialog = openPurchases(main);
		// Not yet paid: the dialog stays open and the credits stay at the first-run 100.
		buy(dialog, R.id.btnTweets500);
		assertTrue(dialog.isShowing());
		assertEquals(100, TwitterResponderService.getNumberOfTweetsLeft(app));

		IabHelper.recordPaidPurchaseForTest("moretweets500");
		buy(dialog, R.id.btnTweets500);
		assertFalse(dialog.isShowing());
		// 100 starting credits plus 500 bought gives 600.
		assertEquals("600 credits", text(main, R.id.txtNumberOfTweets));
		assertEquals(600, TwitterResponderService.getNumberOfTweetsLeft(app));
		assertNull(new IabHelper(app, "").getPurchaseForSku("moretweets500"));
	}

	@Test
	public void unlimitedIsShownOnceBoughtAndAgainAtTheNextStart() throws Exception {
		signIn();
		MainActivity main = launchMain();
		IabHelper.recordPaidPurchaseForTest("moretweetsunlimited");
		buy(openPurchases(main), R.id.btnTweetsUnlimited);
		IabHelper store = new IabHelper(app, "");
		Purchase unlimited = store.getPurchaseForSku("moretweetsunlimited");
		try {
			assertEquals("unlimited", text(main, R.id.txtNumberOfTweets));
			assertTrue(TwitterResponderService.getIsUnlimitedTweets(app));
			// Clearing the saved flag shows that the next launch reads the unlimited purchase back
			// from the store.
			TwitterResponderService.setIsUnlimitedTweets(app, false);
			assertEquals("unlimited", text(launchMain(), R.id.txtNumberOfTweets));
			assertTrue(TwitterResponderService.getIsUnlimitedTweets(app));
		} finally {
			// Consumes the purchase even when an assertion fails, so the store no longer holds it.
			store.consumeAsync(unlimited, null);
			settle();
		}
	}
}
