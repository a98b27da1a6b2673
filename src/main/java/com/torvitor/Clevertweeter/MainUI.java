/*
 * Connects the main screen's widgets to the hosting MainActivity: the on/off switch, four
 * respond-to checkboxes, the respond-style and frequency spinners, the search-terms box, three
 * tabs and the tweets list. User actions go through the listener fields to the activity's UI_*
 * callbacks, while the activity reads and restores settings through the public getters and
 * setters. The checkbox, logout and search-box listeners stay silent until setLoggingEvents(true);
 * the spinner listeners always report. Construction finds the views, attaches listeners, builds
 * the list adapter and fills the spinners, then shows images and names cached from the last login.
 * setUser refreshes that cache and loads images in the background, and setStatuses replaces the
 * rows shown by TweetsAdaptor.
 */
package com.torvitor.Clevertweeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import twitter4j.Status;
import twitter4j.User;

public class MainUI {
	/**
	 * SharedPreferences file and keys that keep the account's screen name and display name, so the
	 * header and tweet rows can show them before a User object arrives.
	 */
	private static final String PREFS_NAME = "MainUI_PREFS_NAME";
	private static final String PREFS_CachedScreenName = "MainUI_PREFS_CachedScreenName";
	private static final String PREFS_CachedName = "MainUI_PREFS_CachedName";

	View tabTweets;
	View tabSettings;
	View tabInfo;

	View profilePicture;
	View btnMoreTweets;
	View btnLogOut;
	View switchOnOff;
	View accountLoadingAnimation;
	View tweetsLoadingAnimation;
	View topPanel;

	View blueTweets;
	View blueSettings;
	View blueInfo;

	View contentTweets;
	View contentSettings;
	View contentInfo;

	CheckBox checkRespondToFollowers;
	CheckBox checkRespondToFollowing;
	CheckBox checkRespondToMentions;
	CheckBox checkRespondToSearches;

	TextView txtRespondToMentions;
	TextView txtNewTweetsCount;
	TextView txtFollowersSpam;
	TextView txtFollowingSpam;
	TextView txtNumberOfTweets;
	TextView txtNumberOfTweetsSub;
	TextView txtOnOff;
	TextView txtOnOffSub;
	TextView txtUserName;
	TextView txtHandle;

	EditText txtSearchTerms;

	Spinner mentionsRespondStyleSpinner;
	Spinner followersRespondStyleSpinner;
	Spinner followingRespondStyleSpinner;
	Spinner searchesRespondStyleSpinner;
	Spinner respondFrequencySpinner;

	ListView tweetsList;
	/**
	 * Backing list of tweetsAdaptor; setStatuses refills this same instance, so the adapter never
	 * needs to be recreated.
	 */
	List<Status> statuses;

	TweetsAdaptor tweetsAdaptor;

	ImageView tweetsiconimage;
	ImageView settingsiconimage;
	ImageView infoiconimage;
	private ImageView bannerPicture;

	/**
	 * Changed only through setIsOn, which also repaints the switch, so the flag and the switch's
	 * look stay in step.
	 */
	boolean serviceIsOn;
	/**
	 * While false, the checkbox, logout and search-focus listeners do not call the activity, so
	 * settings applied through the setters are not echoed back as user changes.
	 */
	boolean loggingEvents = false;
	/**
	 * Set when the latest setStatuses call got null; while true, setNumberOfNotifications does not
	 * trigger an automatic refresh.
	 */
	boolean lastWasNull = false;
	
	User user;
	String cachedScreenName;
	String cachedName;

	/**
	 * Keyed by tweet text; TweetsAdaptor uses it to label each row, and a null map gives every row
	 * an empty label.
	 */
	private Map<String, String> respondTypeMap;

	/**
	 * Cache keys passed to ImageLoader: setupImages reads with them at startup, and setUser's
	 * background tasks pass them when loading from the web.
	 */
	public static final String BANNERIMAGE = "bannerimage";

	public static final String PROFILEPICTUREIMAGE = "profilepictureimage";

	private OnClickListener switchOnOff_CheckedChanged = new OnClickListener() {

		@Override
		public void onClick(View buttonView) {

			// The flag flips before the callback, so the activity already sees the new state when
			// it calls getIsOn.
			setIsOn(!getIsOn());
			context.UI_OnOffChanged();
		}
	};

	private OnClickListener btnMoreTweets_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			context.UI_MoreTweets();
		}
	};

	/**
	 * Also called directly with a null view by the tweets tab and setNumberOfNotifications; the
	 * loading animation it shows stays up until setStatuses hides it.
	 */
	OnClickListener btnRefresh_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tweetsLoadingAnimation.setVisibility(View.VISIBLE);
			context.UI_RefreshStatuses();
		}
	};

	OnFocusChangeListener txtSearchTerms_FocusChanged = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Reports only when focus leaves the box and the quotes are balanced; an unbalanced
			// edit stays unreported until a later edit balances it and focus leaves again.
			if (loggingEvents) {
				if (!hasFocus) {
					if(searchesValid())
					{
						context.UI_SearchesChanged();
					}
				}
			}
		}
	};

	OnClickListener btnLogOut_Click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (loggingEvents) {
				context.UI_LogOut();
			}
		}
	};

	OnCheckedChangeListener filters_FollowersChanged = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The spam warning is updated before the loggingEvents check, so values applied by the
			// setters also refresh it.
			updateSpamVisibility(txtFollowersSpam, getRespondToFollowers(), getFollowersResponseMethod());
			if (loggingEvents) {
				context.UI_FollowersChanged();
			}
		}

	};

	OnCheckedChangeListener filters_FollowingChanged = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Same ordering as the followers listener: the warning is refreshed even while events
			// are not reported.
			updateSpamVisibility(txtFollowingSpam, getRespondToFollowing(), getFollowingResponseMethod());
			if (loggingEvents) {
				context.UI_FollowingChanged();
			}
		}

	};

	OnCheckedChangeListener filters_SearchesChanged = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (loggingEvents) {
				context.UI_SearchesChanged();
			}

		}
	};

	OnCheckedChangeListener filters_MentionsChanged = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (loggingEvents) {
				context.UI_MentionsChanged();
			}
		}
	};

	OnClickListener tabTweets_Click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The blue markers turn INVISIBLE so they keep their layout space, while the content
			// panes turn GONE so only the chosen pane takes room.
			blueTweets.setVisibility(View.VISIBLE);
			blueSettings.setVisibility(View.INVISIBLE);
			blueInfo.setVisibility(View.INVISIBLE);

			contentTweets.setVisibility(View.VISIBLE);
			contentSettings.setVisibility(View.GONE);
			contentInfo.setVisibility(View.GONE);

			tweetsiconimage.setImageResource(R.drawable.tweets_icon_blue);
			settingsiconimage.setImageResource(R.drawable.settings_icon_grey);
			infoiconimage.setImageResource(R.drawable.info_icon_grey);

			// Entering the tweets tab while the service counts unseen tweets starts a refresh at
			// once.
			if(TwitterResponderService.getNumberOfNewTweets(context.getApplicationContext())>0)
			{
				btnRefresh_Click.onClick(null);
			}
		}
	};

	OnClickListener tabSettings_Click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			blueTweets.setVisibility(View.INVISIBLE);
			blueSettings.setVisibility(View.VISIBLE);
			blueInfo.setVisibility(View.INVISIBLE);
			contentTweets.setVisibility(View.GONE);
			contentSettings.setVisibility(View.VISIBLE);
			contentInfo.setVisibility(View.GONE);
			tweetsiconimage.setImageResource(R.drawable.tweets_icon_grey);
			infoiconimage.setImageResource(R.drawable.info_icon_grey);
			settingsiconimage.setImageResource(R.drawable.settings_icon_blue);
		}
	};

	OnClickListener tabInfo_Click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			blueTweets.setVisibility(View.INVISIBLE);
			blueSettings.setVisibility(View.INVISIBLE);
			blueInfo.setVisibility(View.VISIBLE);
			contentTweets.setVisibility(View.GONE);
			contentSettings.setVisibility(View.GONE);
			contentInfo.setVisibility(View.VISIBLE);
			tweetsiconimage.setImageResource(R.drawable.tweets_icon_grey);
			settingsiconimage.setImageResource(R.drawable.settings_icon_grey);
			infoiconimage.setImageResource(R.drawable.info_icon_blue);
		}
	};

	/**
	 * Owning activity: source of every view, of SharedPreferences and of all UI_* callbacks.
	 */
	MainActivity context;

	private OnItemSelectedListener mentionsRespondStyleSpinner_ItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			context.UI_MentionsRespondStyleChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private OnItemSelectedListener followersRespondStyleSpinner_ItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// Refreshes the spam warning for the new style before reporting it; unlike the
			// checkbox listeners, this one ignores loggingEvents.
			updateSpamVisibility(txtFollowersSpam, getRespondToFollowers(), getFollowersResponseMethod());
			context.UI_FollowersRespondStyleChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private OnItemSelectedListener followingRespondStyleSpinner_ItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			updateSpamVisibility(txtFollowingSpam, getRespondToFollowing(), getFollowingResponseMethod());
			context.UI_FollowingRespondStyleChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private OnItemSelectedListener searchesRespondStyleSpinner_ItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			context.UI_SearchesRespondStyleChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private OnItemSelectedListener respondFrequencySpinner_ItemSelected = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			context.UI_RespondFrequencyChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * findAllViews must run first, because every later step uses the view fields it fills;
	 * landscape hides the top panel.
	 */
	public MainUI(MainActivity context) {
		this.context = context;
		findAllViews();
		setListeners();
		setupTweetsList();

		setupSpinners();

		setupImages();
		setupUserInfoFromCache();

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			topPanel.setVisibility(View.GONE);
		}
	}

	private void setupUserInfoFromCache() {
		cachedScreenName = getCachedScreenName();
		cachedName = getCachedName();
		// Either cached value is null before the first setUser, and the matching text then keeps
		// its layout default.
		if(cachedScreenName!=null)
		{
			txtRespondToMentions.setText("Any tweets, by anyone, containing @" + cachedScreenName);
			txtHandle.setText("@" + cachedScreenName);
		}
		if(cachedName!=null)
		{
			txtUserName.setText(cachedName);
		}
		
	}

	private String getCachedScreenName() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString(PREFS_CachedScreenName, null);
	}
	
	private void setCachedScreenName(String screenName) {
		// The field is updated together with the stored value, so TweetsAdaptor rows use it
		// without rereading preferences; commit writes synchronously.
		cachedScreenName = screenName;
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PREFS_CachedScreenName, screenName);
		editor.commit();
	}
	
	private String getCachedName() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString(PREFS_CachedName, null);
	}
	
	private void setCachedName(String name) {
		cachedName = name;
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PREFS_CachedName, name);
		editor.commit();
	}

	/**
	 * A cached profile image hides the account loading animation at once; without one, the
	 * animation stays until setUser's task finishes. A missing banner falls back to the grey
	 * header.
	 */
	private void setupImages() {
		Drawable profileImage = ImageLoader.LoadImageFromCache(context, PROFILEPICTUREIMAGE);
		if (profileImage != null) {
			profilePicture.setBackgroundDrawable(profileImage);
			accountLoadingAnimation.setVisibility(View.GONE);
		}

		Bitmap bannerImage = ImageLoader.LoadBitmapFromCache(context, BANNERIMAGE);
		if (bannerImage != null) {
			bannerPicture.setImageBitmap(bannerImage);
		} else {
			bannerPicture.setImageResource(R.drawable.grey_header_web);
		}
	}

	public void setRespondTypeMap(Map<String, String> map) {
		this.respondTypeMap = map;
	}

	/**
	 * Zero clears the badge rather than showing "0". For example, 3 while the tweets tab is
	 * visible and the last load was not null shows "3" and refreshes; the following setStatuses
	 * then resets the count because the tab is visible.
	 */
	public void setNumberOfNotifications(int i) {
		if (i == 0) {
			txtNewTweetsCount.setText("");
		} else {
			txtNewTweetsCount.setText(Integer.valueOf(i).toString());
			if (contentTweets.getVisibility() == View.VISIBLE && !lastWasNull) {
				btnRefresh_Click.onClick(null);
			}
		}
	}

	public void setIsOn(boolean isChecked) {
		serviceIsOn = isChecked;
		// A translucent colour when on, 0 (fully transparent) when off.
		switchOnOff.setBackgroundColor(isChecked ? 0x8800ACED : 0);
		txtOnOff.setText(isChecked ? "ON" : "OFF");
		txtOnOffSub.setText(isChecked ? "tweeting" : "not tweeting");
	}

	public boolean getIsOn() {
		return serviceIsOn;
	}

	/**
	 * Spinner position is used directly as a ResponseMethod ordinal, so the respond_styles entries
	 * must follow the enum's declaration order; the matching setter uses ordinal() the other way.
	 */
	public ResponseMethod getMentionsResponseMethod() {
		return ResponseMethod.values()[mentionsRespondStyleSpinner.getSelectedItemPosition()];
	}

	public ResponseMethod getFollowingResponseMethod() {
		return ResponseMethod.values()[followingRespondStyleSpinner.getSelectedItemPosition()];
	}

	public ResponseMethod getFollowersResponseMethod() {
		return ResponseMethod.values()[followersRespondStyleSpinner.getSelectedItemPosition()];
	}

	/**
	 * The search spinner has its own shorter list: position 0 is PlainWithOriginal, 1 is Plain,
	 * any other position is RandomisePlain.
	 */
	public ResponseMethod getSearchesResponseMethod() {
		return searchesRespondStyleSpinner.getSelectedItemPosition() == 0 ? ResponseMethod.PlainWithOriginal
				: searchesRespondStyleSpinner.getSelectedItemPosition() == 1 ? ResponseMethod.Plain
						: ResponseMethod.RandomisePlain;
	}

	/**
	 * Positions 0 to 6 give 2, 3, 6, 12, 20, 30 and 60 minutes; for example position 3 gives 60000
	 * * 12 = 720000 ms. Any other position keeps the 2-minute default.
	 */
	public int getTweetDelayMilliseconds() {
		int delayMilliseconds = 60000 * 2;
		switch (respondFrequencySpinner.getSelectedItemPosition()) {
		case 0:
			delayMilliseconds = 60000 * 2;
			break;
		case 1:
			delayMilliseconds = 60000 * 3;
			break;
		case 2:
			delayMilliseconds = 60000 * 6;
			break;
		case 3:
			delayMilliseconds = 60000 * 12;
			break;
		case 4:
			delayMilliseconds = 60000 * 20;
			break;
		case 5:
			delayMilliseconds = 60000 * 30;
			break;
		case 6:
			delayMilliseconds = 60000 * 60;
			break;
		default:
			break;
		}
		return delayMilliseconds;
	}

	public void setMentionsRespondStyle(ResponseMethod respondStyle) {
		mentionsRespondStyleSpinner.setSelection(respondStyle.ordinal());
	}

	public void setFollowingRespondStyle(ResponseMethod respondStyle) {
		followingRespondStyleSpinner.setSelection(respondStyle.ordinal());
	}

	public void setFollowersRespondStyle(ResponseMethod respondStyle) {
		followersRespondStyleSpinner.setSelection(respondStyle.ordinal());
	}

	/**
	 * Reverse of getSearchesResponseMethod; every method other than the two plain ones selects
	 * position 2.
	 */
	public void setSearchesRespondStyle(ResponseMethod respondStyle) {
		if (respondStyle == ResponseMethod.PlainWithOriginal) {
			searchesRespondStyleSpinner.setSelection(0);
		} else if (respondStyle == ResponseMethod.Plain) {
			searchesRespondStyleSpinner.setSelection(1);
		} else {
			searchesRespondStyleSpinner.setSelection(2);
		}
	}

	/**
	 * Reverse of getTweetDelayMilliseconds; an interval not in the table, such as 300000 (5
	 * minutes), selects position 0.
	 */
	public void setRespondInterval(int interval) {
		switch (interval) {
		case 60000 * 2:
			respondFrequencySpinner.setSelection(0);
			break;
		case 60000 * 3:
			respondFrequencySpinner.setSelection(1);
			break;
		case 60000 * 6:
			respondFrequencySpinner.setSelection(2);
			break;
		case 60000 * 12:
			respondFrequencySpinner.setSelection(3);
			break;
		case 60000 * 20:
			respondFrequencySpinner.setSelection(4);
			break;
		case 60000 * 30:
			respondFrequencySpinner.setSelection(5);
			break;
		case 60000 * 60:
			respondFrequencySpinner.setSelection(6);
			break;
		default:
			respondFrequencySpinner.setSelection(0);
			break;
		}
	}

	public void setLoggingEvents(boolean b) {
		loggingEvents = b;
	}

	// Splits on spaces, keeping "quoted phrases" together as one term
	public Set<String> getSearchTermsAsSet() {
		String originalString = txtSearchTerms.getText().toString();
		Set<String> rtnSet = new HashSet<String>();
		// Example: `cat "big dog" fish` splits into cat, "big, dog", fish; cat is added, "big
		// opens a phrase, dog" closes it as "big dog", and fish is added. Repeated terms collapse
		// because the result is a set.
		if (!originalString.isEmpty()) {
			String[] parts = originalString.split(" ");
			boolean isInQuotes = false;
			String temp = null;
			for (String s : parts) {
				if (!isInQuotes) {
					// The length check keeps a lone quote token from counting as an
					// opened-and-closed phrase; it opens a phrase instead.
					if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
						rtnSet.add(s.substring(1, s.length() - 1));
					} else if (s.startsWith("\"")) {
						temp = s.substring(1);
						isInQuotes = true;
					} else {
						rtnSet.add(s);
					}
				} else {
					if (s.endsWith("\"")) {
						temp += " " + s.substring(0, s.length() - 1);
						rtnSet.add(temp);
						isInQuotes = false;
					} else {
						temp += " " + s;
					}
				}
			}
		}
		return rtnSet;
	}

	/**
	 * Returns the raw box text, which setSearchTermsString restores unchanged.
	 */
	public String getSearchTermsAsString() {
		String originalString = txtSearchTerms.getText().toString();
		return originalString;
	}

	public boolean getRespondToMentions() {
		return checkRespondToMentions.isChecked();
	}

	public boolean getRespondToFollowers() {
		return checkRespondToFollowers.isChecked();
	}

	public boolean getRespondToFollowing() {
		return checkRespondToFollowing.isChecked();
	}

	public boolean getRespondToSearches() {
		return checkRespondToSearches.isChecked();
	}

	public void setRespondToMentions(boolean respondToMentions) {
		checkRespondToMentions.setChecked(respondToMentions);
	}

	public void setRespondToFollowers(boolean respondToFollowers) {
		checkRespondToFollowers.setChecked(respondToFollowers);
	}

	public void setRespondToFollowing(boolean respondToFollowing) {
		checkRespondToFollowing.setChecked(respondToFollowing);
	}

	public void setRespondToSearches(boolean respondToSearches) {
		checkRespondToSearches.setChecked(respondToSearches);
	}

	public void setUser(User user) {
		// A null user is ignored, leaving the cached name, handle and images in place.
		if (user != null) {
			this.user = user;
			final String screenName = user.getScreenName();
			setCachedScreenName(screenName);
			final String name = user.getName();
			setCachedName(name);
			txtRespondToMentions.setText("Any tweets, by anyone, containing @" + screenName);
			txtUserName.setText(name);
			txtHandle.setText("@" + screenName);

			// Both downloads run off the UI thread; onPostExecute runs on the UI thread, so it can
			// touch views.
			final AsyncTask<Void, Void, Drawable> loadProfilePictureTask = new AsyncTask<Void, Void, Drawable>() {
				@Override
				protected Drawable doInBackground(Void... params) {
					String url = user.getProfileImageURL();
					return ImageLoader.LoadImageFromWeb(context, url, PROFILEPICTUREIMAGE);
				}

				@Override
				protected void onPostExecute(Drawable imageDrawable) {
					profilePicture.setBackgroundDrawable(imageDrawable);
					accountLoadingAnimation.setVisibility(View.GONE);
					// Rows take their avatar from profilePicture's background, so the list is
					// redrawn to pick up the new image.
					tweetsAdaptor.notifyDataSetChanged();
				}
			};

			final AsyncTask<Void, Void, Bitmap> loadBannerTask = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					String url = user.getProfileBannerRetinaURL();
					return ImageLoader.LoadBitmapFromWeb(context, url, BANNERIMAGE);
				}

				@Override
				protected void onPostExecute(Bitmap bannerImage) {
					if (bannerImage != null) {
						bannerPicture.setImageBitmap(bannerImage);
					} else {
						bannerPicture.setImageResource(R.drawable.grey_header_web);
					}
				}
			};

			loadProfilePictureTask.execute();
			loadBannerTask.execute();

		}
	}

	public void setStatuses(List<Status> statuses) {
		// The loading animation hides even on null, while a null list leaves the current rows in
		// place.
		tweetsLoadingAnimation.setVisibility(View.GONE);
		
		if (statuses == null) {
			lastWasNull = true;
		}
		else
		{
			lastWasNull = false;
			
			// Refills the shared list in place, then one notify redraws the rows.
			this.statuses.clear();
		
			this.tweetsAdaptor.clear();

			for (Status status : statuses) {
				this.statuses.add(status);
			}

			this.tweetsAdaptor.notifyDataSetChanged();

			// Unseen-tweet counts are cleared only when the user can see the list; otherwise the
			// badge keeps its number.
			if (contentTweets.getVisibility() == View.VISIBLE) {
				setNumberOfNotifications(0);
				TwitterResponderService.resetNumberOfNewTweets(context.getApplicationContext());
			}
		}
	}

	public void setNumberOfTweets(int i) {
		// Zero or negative counts both show "0 credits".
		if (i > 0) {
			txtNumberOfTweets.setText(i + " credits");
		} else {
			txtNumberOfTweets.setText("0 credits");
		}
		txtNumberOfTweetsSub.setVisibility(View.VISIBLE);
	}

	public void setUnimitedTweets(boolean isTrue) {
		// Passing false only shows the sub-label again; the credit text is left for
		// setNumberOfTweets.
		if (isTrue) {
			txtNumberOfTweets.setText("unlimited");
			txtNumberOfTweetsSub.setVisibility(View.GONE);
		} else {
			txtNumberOfTweetsSub.setVisibility(View.VISIBLE);
		}
	}

	// True when the search terms contain an even number of quote characters
	private boolean searchesValid() 
	{
		String originalString = txtSearchTerms.getText().toString();
		// The flag flips on each quote character; for example `"a b" "c` has three quotes and
		// returns false.
		boolean quotesValid = true;
		for(char c :  originalString.toCharArray())
		{
			if(c == '"')
			{
				if(!quotesValid)
				{
					quotesValid = true;
				}
				else
				{
					quotesValid = false;
				}
			}
		}
		return quotesValid;
	}
	
	/**
	 * Every row shows the logged-in account's avatar, name and handle, taken from user or from the
	 * cache, next to the tweet text; recycled row views are reused rather than rebuilt.
	 */
	class TweetsAdaptor extends ArrayAdapter<Status> {
		public TweetsAdaptor(List<Status> values) {
			super(context, R.layout.tweetview, values);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Status data = getItem(position);
			TweetView returnView;
			if (convertView == null) {
				returnView = new TweetView(context);
			} else {
				returnView = (TweetView) convertView;
			}
			// Labels are matched by exact tweet text, so two tweets with identical text get the
			// same label.
			if (respondTypeMap != null && respondTypeMap.containsKey(data.getText())) {
				returnView.setType(respondTypeMap.get(data.getText()));
			} else {
				returnView.setType("");
			}
			returnView.setText(data.getText());
			returnView.setImage(profilePicture.getBackground());
			// Age is measured from now back to the tweet's creation time.
			returnView.setAge(ageToString(new Date().getTime() - data.getCreatedAt().getTime()));
			if (user != null) {
				returnView.setName(user.getName());
				returnView.setHandle("@" + user.getScreenName());
			} else {
				if(cachedScreenName!=null)
				{
					returnView.setHandle("@" + cachedScreenName);
				}
				if(cachedName!=null)
				{
					returnView.setName(cachedName);
				}
			}

			return returnView;
		}

		/**
		 * Units are truncated, not rounded: 90000 ms gives "1m" and 5400000 ms gives "1h".
		 * Anything from one day up is shown in days, so 400 days gives "400d".
		 */
		private String ageToString(long millisecondsAge) {
			long second = 1000;
			long minute = second * 60;
			long hour = minute * 60;
			long day = hour * 24;
			long year = day * 365;

			if (millisecondsAge < minute) {
				return (millisecondsAge / second) + "s";
			} else if (millisecondsAge < hour) {
				return (millisecondsAge / minute) + "m";
			} else if (millisecondsAge < day) {
				return (millisecondsAge / hour) + "h";
			} else {
				return (millisecondsAge / day) + "d";
			}
		}

	}

	/**
	 * Must run after the activity has set its layout, because every id is looked up in it; a view
	 * of the wrong type fails its cast.
	 */
	private void findAllViews() {
		switchOnOff = context.findViewById(R.id.switchOnOff);

		tweetsiconimage = (ImageView) context.findViewById(R.id.tweetsiconimage);
		settingsiconimage = (ImageView) context.findViewById(R.id.settingsiconimage);
		infoiconimage = (ImageView) context.findViewById(R.id.infoiconimage);
		bannerPicture = (ImageView) context.findViewById(R.id.bannerPicture);

		txtNumberOfTweets = (TextView) context.findViewById(R.id.txtNumberOfTweets);
		txtNumberOfTweetsSub = (TextView) context.findViewById(R.id.txtNumberOfTweetsSub);
		txtFollowingSpam = (TextView) context.findViewById(R.id.txtFollowingSpam);
		txtFollowersSpam = (TextView) context.findViewById(R.id.txtFollowersSpam);
		txtOnOff = (TextView) context.findViewById(R.id.txtOnOff);
		txtOnOffSub = (TextView) context.findViewById(R.id.txtOnOffSub);
		txtHandle = (TextView) context.findViewById(R.id.txtHandle);

		tweetsLoadingAnimation = context.findViewById(R.id.tweetsLoadingAnimation);
		accountLoadingAnimation = context.findViewById(R.id.accountLoadingAnimation);

		checkRespondToMentions = (CheckBox) context.findViewById(R.id.checkRespondToMentions);
		checkRespondToFollowers = (CheckBox) context.findViewById(R.id.checkRespondToFollowers);
		checkRespondToFollowing = (CheckBox) context.findViewById(R.id.checkRespondToFollowing);
		checkRespondToSearches = (CheckBox) context.findViewById(R.id.checkRespondToSearches);

		mentionsRespondStyleSpinner = (Spinner) context.findViewById(R.id.mentionsRespondStyleSpinner);
		followingRespondStyleSpinner = (Spinner) context.findViewById(R.id.followingRespondStyleSpinner);
		followersRespondStyleSpinner = (Spinner) context.findViewById(R.id.followersRespondStyleSpinner);
		searchesRespondStyleSpinner = (Spinner) context.findViewById(R.id.searchRespondStyleSpinner);
		respondFrequencySpinner = (Spinner) context.findViewById(R.id.respondFrequencySpinner);

		txtNewTweetsCount = (TextView) context.findViewById(R.id.txtNewTweetsCount);

		btnMoreTweets = context.findViewById(R.id.btnMoreTweets);

		btnLogOut = context.findViewById(R.id.btnLogOut);

		tweetsList = (ListView) context.findViewById(R.id.tweetsList);

		txtUserName = (TextView) context.findViewById(R.id.txtUserName);

		topPanel = context.findViewById(R.id.topPanel);

		txtRespondToMentions = (TextView) context.findViewById(R.id.txtRespondToMentions);

		tabTweets = context.findViewById(R.id.tabTweets);
		tabSettings = context.findViewById(R.id.tabSettings);
		tabInfo = context.findViewById(R.id.tabInfo);

		blueTweets = context.findViewById(R.id.blueTweets);
		blueSettings = context.findViewById(R.id.blueSettings);
		blueInfo = context.findViewById(R.id.blueInfo);

		contentTweets = context.findViewById(R.id.contentTweets);
		contentSettings = context.findViewById(R.id.contentSettings);
		contentInfo = context.findViewById(R.id.contentInfo);

		profilePicture = context.findViewById(R.id.profilePicture);

		txtSearchTerms = (EditText) context.findViewById(R.id.txtSearchTerms);
	}

	/**
	 * Registers each listener field on its view; the tabs are made clickable explicitly before
	 * their click handlers are attached.
	 */
	private void setListeners() {
		switchOnOff.setOnClickListener(switchOnOff_CheckedChanged);

		checkRespondToMentions.setOnCheckedChangeListener(filters_MentionsChanged);
		checkRespondToFollowers.setOnCheckedChangeListener(filters_FollowersChanged);
		checkRespondToFollowing.setOnCheckedChangeListener(filters_FollowingChanged);
		checkRespondToSearches.setOnCheckedChangeListener(filters_SearchesChanged);

		btnLogOut.setOnClickListener(btnLogOut_Click);

		btnMoreTweets.setOnClickListener(btnMoreTweets_Click);

		tabTweets.setClickable(true);
		tabSettings.setClickable(true);
		tabInfo.setClickable(true);

		tabTweets.setOnClickListener(tabTweets_Click);
		tabSettings.setOnClickListener(tabSettings_Click);
		tabInfo.setOnClickListener(tabInfo_Click);

		txtSearchTerms.setOnFocusChangeListener(txtSearchTerms_FocusChanged);

		mentionsRespondStyleSpinner.setOnItemSelectedListener(mentionsRespondStyleSpinner_ItemSelected);
		followersRespondStyleSpinner.setOnItemSelectedListener(followersRespondStyleSpinner_ItemSelected);
		followingRespondStyleSpinner.setOnItemSelectedListener(followingRespondStyleSpinner_ItemSelected);
		searchesRespondStyleSpinner.setOnItemSelectedListener(searchesRespondStyleSpinner_ItemSelected);
		respondFrequencySpinner.setOnItemSelectedListener(respondFrequencySpinner_ItemSelected);
	}

	/**
	 * The adapter wraps the statuses list, so both must be created together here.
	 */
	public void setupTweetsList() {
		statuses = new ArrayList<Status>();
		tweetsAdaptor = new TweetsAdaptor(statuses);
		tweetsList.setAdapter(tweetsAdaptor);
	}

	/**
	 * Mentions, following and followers share one respond_styles adapter, whose positions are read
	 * as ResponseMethod ordinals. Searches gets respond_styles_no_mentions, which
	 * getSearchesResponseMethod maps by hand.
	 */
	private void setupSpinners() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.respond_styles,
				android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterNoMentions = ArrayAdapter.createFromResource(context,
				R.array.respond_styles_no_mentions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterNoMentions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mentionsRespondStyleSpinner.setAdapter(adapter);
		searchesRespondStyleSpinner.setAdapter(adapterNoMentions);
		followingRespondStyleSpinner.setAdapter(adapter);
		followersRespondStyleSpinner.setAdapter(adapter);

		ArrayAdapter<CharSequence> frequencyAdapter = ArrayAdapter.createFromResource(context, R.array.respond_frequencies,
				android.R.layout.simple_spinner_item);
		frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		respondFrequencySpinner.setAdapter(frequencyAdapter);
	}

	private void openUrl(String url) {
		// Hands the URL to any app that handles ACTION_VIEW, such as a browser.
		Intent browserintent = new Intent(Intent.ACTION_VIEW);
		browserintent.setData(Uri.parse(url));
		context.startActivity(browserintent);
	}

	/**
	 * Converts density-independent units to pixels and truncates; for example 10 at density 1.5
	 * gives 15.
	 */
	private int dp(int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density);
	}

	private void updateSpamVisibility(View view, boolean checked, ResponseMethod responseMethod) {
		// The warning shows only when the checkbox is on and the style is RT, Mention, Reply or
		// Randomise; any other style hides it.
		boolean spamVisible = (checked
				&& (responseMethod == ResponseMethod.RT || responseMethod == ResponseMethod.Mention
						|| responseMethod == ResponseMethod.Reply || responseMethod == ResponseMethod.Randomise));
		view.setVisibility((spamVisible ? View.VISIBLE : View.GONE));
	}

	public void setSearchTermsString(String searchTermsAsString) {
		// Setting the text does not report a change, because the search listener reacts only to
		// focus loss.
		txtSearchTerms.setText(searchTermsAsString);
	}
}
