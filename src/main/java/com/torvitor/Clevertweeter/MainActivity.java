/*
 * Runs the main screen. On creation it restores the saved Twitter session, finishes login from a
 * verifier carried in the launching intent, or hands off to the connect screen. It then copies the
 * responder settings from TwitterNotifier and TwitterResponderService into MainUI and starts a
 * refresh loop that ticks once a second. The UI_* callbacks write changed settings back to those
 * two stores and start or stop the responder service. In-app billing through IabHelper adds tweet
 * credit for the counted packs and stores the unlimited flag. The dialog opened by UI_MoreTweets
 * is the one closed when a purchase succeeds.
 */
package com.torvitor.Clevertweeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.torvitor.Clevertweeter.inappbilling.IabHelper;
import com.torvitor.Clevertweeter.inappbilling.IabResult;
import com.torvitor.Clevertweeter.inappbilling.Inventory;
import com.torvitor.Clevertweeter.inappbilling.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import twitter4j.Status;
import twitter4j.User;

public class MainActivity extends FlurryBaseActivity{

	private static final String TAG = "CleverTweet";
	
	private static final String PREFS_NAME = "MainActivity_PREFS_NAME";
	/**
	 * Key for the first-run flag inside PREFS_NAME. A missing key reads as true, so a fresh
	 * install is treated as a first run.
	 */
	private String PREFS_isFirst = "MainActivity_PREFS_isFirst";
	/**
	 * Credit granted once, on first run, through addMoreTweets.
	 */
	private static final int INITIAL_TWEET_NUMBER = 100;
	
	
	
	// The helper object
	IabHelper billingHelper;
		
	// google play's public key
	private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqj5vc4Agg/F0wSlafWvYL++TETAlEBLTd0pnxv4QRuSjnqANzWZc+xK/tIciI+5fwqiO2wYylxCPkOGsj1E1VOR5pTJR2WotYjaI2sxADjhrj407zjvnDD4LSVKqZ3uq1BWe02C6mKfwkzHWrYtlcc8g+ft36hqYsuxKMG+kDRcW56tVzwFexoGrffLf1eWNTCuiIc9M/OZ5x8xkbwIaG8TvGsPCB1rNZdFg0vPWA+jZ2ijKRbkdIql9D5S07HjhFzi9KHD3qBT+uAuU2cb/Hdb25GZGlV6kpuGxtUpD9TsxFAvCrKs3tLrkH5PqYikmcVCcpWYMP8Cu2gi0pUf/iQIDAQAB";
	
	// the purchases
	private static final String SKU_MORETWEETS500 = "moretweets500";
	private static final String SKU_MORETWEETS2000 = "moretweets2000";
	private static final String SKU_MORETWEETS5000 = "moretweets5000";
	/**
	 * The unlimited product is never consumed, so its presence in the inventory is what sets the
	 * unlimited flag. The three counted packs are consumed so they can be bought again.
	 */
	private static final String SKU_MORETWEETSUNLIMITED = "moretweetsunlimited";

	// a constant used to identify the particular result
	private static final int RC_REQUEST = 29540120;
	
	
	
	///vvvTimer
	int uiRefreshCount = 0;
	
	
	///vvvApi and Login
	CleverTwitterAPI twitterAPI;
	
	///vvvUI
	MainUI uiManager;
	
	/**
	 * Main-thread handler that drives the refresh loop; onDestroy clears every pending post on it.
	 */
	Handler handler;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// no title bar
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mainui);
		
		if (handler == null){
			handler = new Handler();	
		}

		// The session is loaded from disk only when this instance does not already hold one.
		if (twitterAPI == null){
			this.twitterAPI = CleverTwitterAPI.LoadFromDisk(this.getApplicationContext());
		}
		if (!twitterAPI.isLoggedIn()){
			// With no saved session, a verifier in the intent data means the activity was reopened
			// by the authorization callback.
			String verifier = CleverTwitterAPI.getVerifierFromIntentData(getIntent().getData());
			
			// Without a verifier the connect screen is started and onCreate returns here, so this
			// instance skips the UI setup, the refresh loop and billing setup.
			if (verifier == null){
				startActivity(new Intent(MainActivity.this, ConnectActivity.class));
				return;
			}
			
			// Login completes asynchronously; the timeline and user are fetched only once this
			// callback fires.
			twitterAPI.setVerifier(verifier, new CleverTwitterAPI.VoidCallback(){
				public void callback(CleverTwitterAPI sender){
					CleverTwitterAPI_LoginSucceeded();
				}
			});
		}else{
			CleverTwitterAPI_LoginSucceeded();
		}
		
		// Stored settings are pushed into the UI only when the manager is first created.
		if (uiManager == null){
			uiManager = new MainUI(this);
			
			uiManager.setRespondToMentions(TwitterNotifier.getRespondToMentions(this));
			uiManager.setRespondToFollowers(TwitterNotifier.getRespondToFollowers(this));
			uiManager.setRespondToFollowing(TwitterNotifier.getRespondToFollowing(this));
			uiManager.setRespondToSearches(TwitterNotifier.getRespondToSearches(this));
			uiManager.setSearchTermsString(TwitterNotifier.getSearchTermsAsString(this));
			
			uiManager.setLoggingEvents(true);
			
			uiManager.setRespondInterval(TwitterResponderService.getResponseInterval(getApplicationContext()));
			
			uiManager.setMentionsRespondStyle(TwitterResponderService.getMentionsResponseMethod(getApplicationContext()));
			uiManager.setFollowingRespondStyle(TwitterResponderService.getFollowingResponseMethod(getApplicationContext()));
			uiManager.setFollowersRespondStyle(TwitterResponderService.getFollowersResponseMethod(getApplicationContext()));
			uiManager.setSearchesRespondStyle(TwitterResponderService.getSearchesResponseMethod(getApplicationContext()));
			
			// The on/off switch starts out matching whether the service is already running.
			uiManager.setIsOn(TwitterResponderService.IsStarted(this));
		}
		// The flag is cleared and committed synchronously before the credit is added, so the
		// starting credit is granted at most once.
		if (getIsFirst()){
			SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, 0).edit();
			prefs.putBoolean(PREFS_isFirst, false);
			prefs.commit();
			addMoreTweets(INITIAL_TWEET_NUMBER);
		}
		
		// First call of the self-rescheduling refresh loop.
		updateUI();
		
		
		//in app billing vvv
		if (billingHelper == null){
			// Setup is asynchronous; billingHelper_SetupFinished runs when it completes.
			billingHelper = new IabHelper(this, base64EncodedPublicKey);
			billingHelper.startSetup(billingHelper_SetupFinished);
		}
		
		// The missing-connection warning is informational only; the activity keeps running.
		if (!connCheck(this)){
			new AlertDialog.Builder(this)
				.setPositiveButton("Okay", null)
				.setMessage(
					"It appears you aren't connected to the internet. Clevertweet requires an internet connection."
				)
				.show();
		}
	}
	/**
	 * Returns true until onCreate has stored false for the flag.
	 */
	boolean getIsFirst(){
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		boolean isFirst = prefs.getBoolean(PREFS_isFirst, true);
		return isFirst;
	}
	
	/**
	 * Runs once a second. The stored counts are re-read only when the tick count is a multiple of
	 * 5 (ticks 0, 5, 10…), so they refresh on the first call and then about every five seconds.
	 */
	private void updateUI(){
		if (uiRefreshCount % 5 == 0 ){
			uiManager.setNumberOfNotifications(TwitterResponderService.getNumberOfNewTweets(getApplicationContext()));
			uiManager.setRespondTypeMap(TwitterResponderService.getRespondTypesForPostIDs(getApplicationContext()));
			// Under unlimited the remaining count is not shown; the UI is switched to unlimited
			// mode instead.
			if (!TwitterResponderService.getIsUnlimitedTweets(this))
				uiManager.setNumberOfTweets(TwitterResponderService.getNumberOfTweetsLeft(getApplicationContext()));
			else
				uiManager.setUnimitedTweets(true);
		}
		uiRefreshCount ++;
		// Each run posts the next one after 1000 ms; the loop ends only when onDestroy removes the
		// callbacks.
		handler.postDelayed(new Runnable(){public void run(){
			updateUI();
		}}, 1000);
		
	}
	
	@Override
	protected void onDestroy(){
		// Drops the pending refresh so it cannot run against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * True only when there is an active network that is connected or connecting and also
	 * available; no active network gives false.
	 */
	static boolean connCheck(Context ctx){
		ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo i = connMgr.getActiveNetworkInfo();
		return i != null && i.isConnectedOrConnecting() && i.isAvailable();
	}
	
	/**
	 * Reads, adds to and writes back the stored counter, then shows the new total. For example, 37
	 * left plus 500 stores and displays 537.
	 */
	void addMoreTweets(int numberToAdd){
		int numberOfTweets = TwitterResponderService.getNumberOfTweetsLeft(getApplicationContext());
		numberOfTweets += numberToAdd;
		TwitterResponderService.setNumberOfTweetsLeft(getApplicationContext(), numberOfTweets);
		uiManager.setNumberOfTweets(numberOfTweets);
	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = true;
		// Back sends the whole task to the background instead of finishing, so the activity and
		// its refresh loop stay alive. Returning true marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			moveTaskToBack(true);
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private IabHelper.OnIabSetupFinishedListener billingHelper_SetupFinished = new IabHelper.OnIabSetupFinishedListener() {
		
		@Override
		public void onIabSetupFinished(IabResult result) {
			// Runs when billing setup ends, successful or not; only a successful setup leads to
			// the inventory query and the consume step.
			Log.d(TAG, result.getMessage());
			if (result.isSuccess()){
				refreshUnlimitedStatus();
				try {
					ArrayList<Purchase> purchases = new ArrayList<Purchase>();

					// Any counted pack still owned at startup is consumed here without adding
					// credit; credit is added only in the purchase listener.
					Purchase purchase500 = billingHelper.getPurchaseForSku(SKU_MORETWEETS500);
					Purchase purchase2000 = billingHelper.getPurchaseForSku(SKU_MORETWEETS2000);
					Purchase purchase5000 = billingHelper.getPurchaseForSku(SKU_MORETWEETS5000);
					
					if (purchase500 != null){
						purchases.add(purchase500);
					}
					if (purchase2000 != null){
						purchases.add(purchase2000);
					}
					if (purchase5000 != null){
						purchases.add(purchase5000);
					}
					// Consumption runs only when at least one pack was found. With a null
					// listener, its outcome is not reported back here.
					if (purchase500 != null || purchase2000 != null || purchase5000 != null) {
						billingHelper.consumeAsync(purchases, null);
					}
					
				} catch (RemoteException e) {
		
				} catch (JSONException e) {
		
				}
			}
		}
	};
	
	/**
	 * Queries the inventory asynchronously. A present unlimited purchase gives true and an absent
	 * one gives false, and the value goes to both the UI and the service's stored flag. A null
	 * inventory leaves both unchanged.
	 */
	private void refreshUnlimitedStatus() {
		billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (inv != null){
					boolean unlimited = (inv.getPurchase(SKU_MORETWEETSUNLIMITED) != null);
					uiManager.setUnimitedTweets(unlimited);
					TwitterResponderService.setIsUnlimitedTweets(MainActivity.this, unlimited);
				}
			}
		});
	}
	
	
	/**
	 * Consumption results are received but not acted on.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
	};
	

	//on purchase 
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
			// A failed purchase is only logged: no credit is added and the purchase dialog stays
			// open.
			if (result.isFailure()) {
				Log.d(TAG, "In App Failed:" + result.getMessage());
				return;
			}
			else {
				Log.d(TAG, "Purchase successful.");
				// Closes the dialog created by UI_MoreTweets, so that dialog must exist before a
				// purchase completes.
				dialog.cancel();
				// Re-queries the inventory so an unlimited purchase shows up at once. The
				// unlimited SKU matches none of the branches below, so it is neither consumed nor
				// credited.
				refreshUnlimitedStatus();
				// Each counted pack is consumed and credited its size at once, without waiting for
				// the consume result. For example, the 500 pack with 120 left gives 620.
				if (purchase.getSku().equals(SKU_MORETWEETS500)){
					billingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					addMoreTweets(500);
					return;
				}else if (purchase.getSku().equals(SKU_MORETWEETS2000)){
					billingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					addMoreTweets(2000);
					return;
				}else if (purchase.getSku().equals(SKU_MORETWEETS5000)){
					billingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					addMoreTweets(5000);
					return;
				}

			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// IabHelper claims the results for its own purchase request; any other result goes to the
		// superclass.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	

	//The callback methods for CleverTwitterAPI
	
	public void CleverTwitterAPI_LoginSucceeded(){
		// Two independent asynchronous fetches; either may finish first, and each fills only its
		// own part of the UI.
		twitterAPI.getUserStatuses(new CleverTwitterAPI.Callback<List<twitter4j.Status>> (){
			public void callback(CleverTwitterAPI sender, List<twitter4j.Status> data){
				uiManager.setStatuses(data);
			}
		});
		twitterAPI.getLoggedInUser(new CleverTwitterAPI.Callback<User>(){
			public void callback(CleverTwitterAPI sender, User data){
				uiManager.setUser(data);
			}
		});
		
	}

	//Methods called from the ui
	public void launchCleverbotAndroid(View view){

		// ACTION_VIEW with a web URI lets the system pick the app that opens the listing.
		Intent browserintent = new Intent(Intent.ACTION_VIEW);
	      browserintent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.icogno.cleverbot"));
	      startActivity(browserintent);
	}
	public void launchClevermessageAndroid(View view){
		
		Intent browserintent = new Intent(Intent.ACTION_VIEW);
	      browserintent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.gp.CleverbotSmsResponder"));
	      startActivity(browserintent);
	}
	public void launchExistor(View v){
		Intent browserintent = new Intent(Intent.ACTION_VIEW);
	      browserintent.setData(Uri.parse("https://www.company.example"));
	      startActivity(browserintent);
	}
		
	/**
	 * Each UI_*Changed method copies one toggle from the UI into TwitterNotifier's persistent
	 * settings.
	 */
	public void UI_FollowersChanged(){
		TwitterNotifier.setRespondToFollowers(uiManager.getRespondToFollowers(), this);
	}
	public void UI_FollowingChanged(){
		TwitterNotifier.setRespondToFollowing(uiManager.getRespondToFollowing(), this);
	}
	public void UI_MentionsChanged(){
		TwitterNotifier.setRespondToMentions(uiManager.getRespondToMentions(), this);
	}
	public void UI_SearchesChanged(){
		TwitterNotifier.setRespondToSearches(uiManager.getRespondToSearches(), this);
		Set<String> searchTerms = uiManager.getSearchTermsAsSet();
		// The dialog does not block. The enabled flag was stored above and the empty term set is
		// stored below before the user answers; pressing okay only unchecks the UI toggle.
		if (searchTerms.size() == 0 && uiManager.getRespondToSearches()){
			new AlertDialog.Builder(this)
			.setPositiveButton("okay", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					uiManager.setRespondToSearches(false);
				}
			})
			.setMessage("You haven't given any search terms! Please enter some terms into the text box.")
			.show();
		}
		TwitterNotifier.setSearchTerms(searchTerms, this);
		TwitterNotifier.setSearchTermsString(uiManager.getSearchTermsAsString(), this);
	}
	
	/**
	 * On confirmation the service is stopped before logout, and the cleared session is saved so
	 * the next launch finds no login before the connect screen opens.
	 */
	public void UI_LogOut(){
		new AlertDialog.Builder(this)
		.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				TwitterResponderService.Stop(MainActivity.this);
				twitterAPI.logout();
				twitterAPI.Save();
				startActivity(new Intent(MainActivity.this, ConnectActivity.class));
			}
		})
		.setNegativeButton("Cancel", null)
		.setMessage("Are you sure you want to sign out?")
		.show();
	}
	public void UI_RefreshStatuses(){
		twitterAPI.getUserStatuses(new CleverTwitterAPI.Callback<List<Status>>(){
			public void callback(CleverTwitterAPI sender, List<Status> data){
				uiManager.setStatuses(data);
			}
		});
	}
	/**
	 * The comparison reads the stored interval before it is overwritten. For example, stored 60000
	 * and new 30000 triggers a restart; a new value of 120000 is only stored.
	 */
	public void UI_RespondFrequencyChanged(){
		// restart the service when the interval got shorter
		boolean intervalShortened = uiManager.getTweetDelayMilliseconds() < TwitterResponderService.getResponseInterval(getApplicationContext());
		TwitterResponderService.setResponseInterval(uiManager.getTweetDelayMilliseconds(), getApplicationContext());
		if (intervalShortened){
			TwitterResponderService.Stop(this);
			TwitterResponderService.Start(this);
		}
	}
	/**
	 * Each respond-style handler copies the UI's chosen ResponseMethod for one target into
	 * TwitterResponderService's stored settings.
	 */
	public void UI_MentionsRespondStyleChanged(){
		ResponseMethod method = uiManager.getMentionsResponseMethod();
		TwitterResponderService.setMentionsResponseMethod(method, getApplicationContext());
	}
	public void UI_FollowersRespondStyleChanged(){
		ResponseMethod method = uiManager.getFollowersResponseMethod();
		TwitterResponderService.setFollowersResponseMethod(method, getApplicationContext());
	}
	public void UI_FollowingRespondStyleChanged(){
		ResponseMethod method = uiManager.getFollowingResponseMethod();
		TwitterResponderService.setFollowingResponseMethod(method, getApplicationContext());
	}
	public void UI_SearchesRespondStyleChanged(){
		ResponseMethod method = uiManager.getSearchesResponseMethod();
		TwitterResponderService.setSearchesResponseMethod(method, getApplicationContext());
	}
	
	/**
	 * Set by UI_MoreTweets and cancelled by the purchase listener after a successful purchase.
	 */
	AlertDialog dialog;
	
	/**
	 * Shows PurchasesView in a dark-themed dialog; its buttons call the btnTweets*_Click methods
	 * below.
	 */
	public void UI_MoreTweets(){
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Black));
		builder.setView(new PurchasesView(this));
		
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Each button starts the billing flow for one SKU under RC_REQUEST with an empty payload. The
	 * result comes back through onActivityResult to mPurchaseFinishedListener.
	 */
	public void btnTweets500_Click(){
		billingHelper.launchPurchaseFlow(this, SKU_MORETWEETS500, RC_REQUEST, mPurchaseFinishedListener, "");
	}
	
	public void btnTweets2000_Click(){
		billingHelper.launchPurchaseFlow(this, SKU_MORETWEETS2000, RC_REQUEST, mPurchaseFinishedListener, "");
	}
	public void btnTweets5000_Click(){
		billingHelper.launchPurchaseFlow(this, SKU_MORETWEETS5000, RC_REQUEST, mPurchaseFinishedListener, "");
	}
	public void btnTweetsUnlimited_Click(){
		billingHelper.launchPurchaseFlow(this, SKU_MORETWEETSUNLIMITED, RC_REQUEST, mPurchaseFinishedListener, "");
	}
	
	
	/**
	 * The no-target warning does not stop the start below. The service is started or stopped only
	 * when its state differs from the switch, so repeating the same switch position does nothing.
	 */
	public void UI_OnOffChanged(){
		boolean started = TwitterResponderService.IsStarted(this);
		boolean isOnNow = uiManager.getIsOn();
		
		if (isOnNow && 
			(	!uiManager.getRespondToFollowers() && 
			 	!uiManager.getRespondToFollowing() &&
			 	!uiManager.getRespondToMentions() &&
			 	!uiManager.getRespondToSearches()))
		{
			new AlertDialog.Builder(this)
			.setPositiveButton("Okay", null)
			.setMessage("You haven't selected who clevertweet should tweet to! " +
					"Please scroll down and choose at least one of the options from " +
					"mentions, followers, following and searches")
			.show();
		}
		
		if (isOnNow && !started){
			TwitterResponderService.Start(this);
		}else if (!isOnNow && started){
			TwitterResponderService.Stop(this);
		}
	}
	
	
}
