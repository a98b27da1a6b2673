/*
 * Wraps twitter4j for one account: OAuth sign-in, reading the user's timeline, mentions,
 * followers, friends and search results, and posting tweets. Each public request wraps its work in
 * a TwitterCall and passes it to run, the single place where work leaves the main thread and comes
 * back to it. Sign-in needs getAuthorizationURL first and setVerifier second. The two share the
 * request token through the fields and SharedPreferences, so an instance rebuilt with LoadFromDisk
 * can finish the exchange. Field changes reach disk only through Save.
 */
package com.torvitor.Clevertweeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.PagableResponseList;
import twitter4j.Query;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The signed-in Twitter account. Every network call runs off the main thread and calls back on the
 * main thread once it is done; a failed call calls back with null.
 */
public class CleverTwitterAPI
{
	private static final String TAG = "CleverTwitterAPI";

	/**
	 * Consumer credentials set on every Twitter object that createTwitter builds.
	 */
	static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Twitter sends the browser back here after sign in; the manifest opens MainActivity for it.
	 */
	public static final String CALLBACK_URL = "clevertweeter://oauth";

	/**
	 * SharedPreferences file and keys for the tokens and user id; Save and LoadFromDisk must use
	 * the same keys.
	 */
	private static final String PREFS_NAME = "CleverTwitterAPI_PREFS_NAME";
	private static final String PREFS_requestToken = "CleverTwitterAPI_PREFS_requestToken";
	private static final String PREFS_requestTokenSecret = "CleverTwitterAPI_PREFS_requestTokenSecret";
	private static final String PREFS_accessToken = "CleverTwitterAPI_PREFS_accessToken";
	private static final String PREFS_accessTokenSecret = "CleverTwitterAPI_PREFS_accessTokenSecret";
	private static final String PREFS_userID = "CleverTwitterAPI_PREFS_userID";

	public interface Callback<T>
	{
		void callback(CleverTwitterAPI sender, T data);
	}

	public interface VoidCallback
	{
		void callback(CleverTwitterAPI sender);
	}

	/**
	 * Work done on the background thread with a ready Twitter object; run catches any exception it
	 * throws.
	 */
	private interface TwitterCall<T>
	{
		T call(Twitter twitter) throws Exception;
	}

	Context context;
	/**
	 * Set between getAuthorizationURL and a successful setVerifier, then cleared.
	 */
	RequestToken requestToken;
	AccessToken accessToken;
	/**
	 * Id of the signed-in account, 0 when unknown; the followers and friends lists are read for
	 * this id.
	 */
	long userID;
	/**
	 * Last user returned by verifyCredentials. It is never saved, so it is null after LoadFromDisk
	 * until getLoggedInUser answers.
	 */
	User loggedInUser;

	private CleverTwitterAPI(Context context)
	{
		// The application context is kept rather than the caller's, so this object never holds on
		// to an activity.
		this.context = context.getApplicationContext();
	}

	public static CleverTwitterAPI LoadFromDisk(Context context)
	{
		CleverTwitterAPI api = new CleverTwitterAPI(context);
		SharedPreferences prefs = api.context.getSharedPreferences(PREFS_NAME, 0);
		String token = prefs.getString(PREFS_requestToken, null);
		// A missing secret falls back to an empty string, but a missing token leaves the field
		// null, so isLoggedIn stays false.
		if (token != null)
		{
			api.requestToken = new RequestToken(token, prefs.getString(PREFS_requestTokenSecret, ""));
		}
		token = prefs.getString(PREFS_accessToken, null);
		if (token != null)
		{
			api.accessToken = new AccessToken(token, prefs.getString(PREFS_accessTokenSecret, ""));
		}
		api.userID = prefs.getLong(PREFS_userID, 0);
		return api;
	}

	public void Save()
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		// Putting null removes the key in SharedPreferences, so a cleared token comes back as null
		// from LoadFromDisk.
		editor.putString(PREFS_requestToken, requestToken == null ? null : requestToken.getToken());
		editor.putString(PREFS_requestTokenSecret, requestToken == null ? null : requestToken.getTokenSecret());
		editor.putString(PREFS_accessToken, accessToken == null ? null : accessToken.getToken());
		editor.putString(PREFS_accessTokenSecret, accessToken == null ? null : accessToken.getTokenSecret());
		editor.putLong(PREFS_userID, userID);
		editor.commit();
	}

	public boolean isLoggedIn()
	{
		return accessToken != null;
	}

	/**
	 * Clears memory only; a caller must call Save for the sign-out to survive a restart.
	 */
	public void logout()
	{
		requestToken = null;
		accessToken = null;
		userID = 0;
		loggedInUser = null;
	}

	/**
	 * Asks Twitter for a request token for CALLBACK_URL, saves it and calls back with the page
	 * where the user authorises the app.
	 */
	public void getAuthorizationURL(Callback<String> callback)
	{
		run(new TwitterCall<String>()
		{
			public String call(Twitter twitter) throws Exception
			{
				RequestToken token = twitter.getOAuthRequestToken(CALLBACK_URL);
				// Saved before returning so the token is still there when the browser sends the
				// user back, possibly into a new instance loaded from disk.
				requestToken = token;
				Save();
				return token.getAuthorizationURL();
			}
		}, callback);
	}

	public static String getVerifierFromIntentData(Uri data)
	{
		if (data == null || !data.isHierarchical()) return null;
		return data.getQueryParameter("oauth_verifier");
	}

	/**
	 * Exchanges the saved request token and the verifier for an access token. On failure the
	 * tokens stay as they were and the callback still runs, so callers check isLoggedIn to see the
	 * outcome.
	 */
	public void setVerifier(final String verifier, final VoidCallback callback)
	{
		run(new TwitterCall<AccessToken>()
		{
			public AccessToken call(Twitter twitter) throws Exception
			{
				return twitter.getOAuthAccessToken(requestToken, verifier);
			}
		}, new Callback<AccessToken>()
		{
			public void callback(CleverTwitterAPI sender, AccessToken token)
			{
				if (token != null)
				{
					accessToken = token;
					requestToken = null;
					// The user id comes with the access token, so follower and friend lists work
					// before any user object is fetched.
					userID = token.getUserId();
					Save();
				}
				callback.callback(CleverTwitterAPI.this);
			}
		});
	}

	public void getUserStatuses(Callback<List<Status>> callback)
	{
		run(new TwitterCall<List<Status>>()
		{
			public List<Status> call(Twitter twitter) throws Exception
			{
				return twitter.getUserTimeline();
			}
		}, callback);
	}

	/**
	 * Returns the user known so far, null before the first answer, and calls back with a fresh one.
	 */
	public User getLoggedInUser(final Callback<User> callback)
	{
		run(new TwitterCall<User>()
		{
			public User call(Twitter twitter) throws Exception
			{
				return twitter.verifyCredentials();
			}
		}, new Callback<User>()
		{
			public void callback(CleverTwitterAPI sender, User user)
			{
				// A failed refresh keeps the previously known user.
				if (user != null) loggedInUser = user;
				callback.callback(sender, user);
			}
		});
		// Returned before the network answers, so this is the cached value, not the one the
		// callback will bring.
		return loggedInUser;
	}

	public void getMentions(Callback<ArrayList<Status>> callback, final HashSet<Long> idsToIgnore)
	{
		run(new TwitterCall<ArrayList<Status>>()
		{
			public ArrayList<Status> call(Twitter twitter) throws Exception
			{
				ArrayList<Status> mentions = new ArrayList<Status>();
				// A null idsToIgnore throws here, and run turns that into a null result.
				for (Status status : twitter.getMentionsTimeline())
				{
					if (!idsToIgnore.contains(status.getId())) mentions.add(status);
				}
				return mentions;
			}
		}, callback);
	}

	public void getFollowersStatuses(Callback<ArrayList<User>> callback, int maxUsers, long maxAgeMilliseconds, HashSet<Long> idsToIgnore)
	{
		getUsersWithRecentStatus(true, callback, maxUsers, maxAgeMilliseconds, idsToIgnore);
	}

	public void getFriendsStatuses(Callback<ArrayList<User>> callback, int maxUsers, long maxAgeMilliseconds, HashSet<Long> idsToIgnore)
	{
		getUsersWithRecentStatus(false, callback, maxUsers, maxAgeMilliseconds, idsToIgnore);
	}

	/**
	 * Followers or friends whose latest status exists, is younger than maxAge and is not ignored.
	 */
	private void getUsersWithRecentStatus(final boolean followers, Callback<ArrayList<User>> callback, final int maxUsers, final long maxAgeMilliseconds, final HashSet<Long> idsToIgnore)
	{
		run(new TwitterCall<ArrayList<User>>()
		{
			public ArrayList<User> call(Twitter twitter) throws Exception
			{
				ArrayList<User> users = new ArrayList<User>();
				long cursor = -1;
				do
				{
					// Page size is capped at 200; with maxUsers 50, each page asks for 50 users.
					PagableResponseList<User> page = followers ? twitter.getFollowersList(userID, cursor, Math.min(maxUsers, 200))
							: twitter.getFriendsList(userID, cursor, Math.min(maxUsers, 200));
					for (User user : page)
					{
						// Users past maxUsers on the current page are skipped rather than added.
						if (users.size() < maxUsers && isRecentAndNotIgnored(user.getStatus(), maxAgeMilliseconds, idsToIgnore)) users.add(user);
					}
					cursor = page.getNextCursor();
				} while (cursor != 0 && users.size() < maxUsers);
				return users;
			}
		}, callback);
	}

	private static boolean isRecentAndNotIgnored(Status status, long maxAgeMilliseconds, HashSet<Long> idsToIgnore)
	{
		// Users who never posted have a null status and are left out. With maxAgeMilliseconds
		// 3600000, only statuses newer than one hour before now pass.
		return status != null && status.getCreatedAt().getTime() > new Date().getTime() - maxAgeMilliseconds && !idsToIgnore.contains(status.getId());
	}

	/**
	 * Tweets holding any of the terms, a term of several words being searched as a whole phrase.
	 */
	public void getSearchStatuses(Callback<ArrayList<Status>> callback, final Set<String> terms, final int count, final long maxAgeMilliseconds, final HashSet<Long> idsToIgnore)
	{
		run(new TwitterCall<ArrayList<Status>>()
		{
			public ArrayList<Status> call(Twitter twitter) throws Exception
			{
				ArrayList<Status> statuses = new ArrayList<Status>();
				// No terms means no request and an empty list, not null.
				if (terms == null || terms.isEmpty()) return statuses;
				StringBuilder query = new StringBuilder();
				for (String term : terms)
				{
					if (query.length() > 0) query.append(" OR ");
					query.append(term.contains(" ") ? "\"" + term + "\"" : term);
				}
				Query search = new Query(query.toString());
				// count limits both the request and the filtered result, so filtering can return
				// fewer than count.
				search.setCount(count);
				for (Status status : twitter.search(search).getTweets())
				{
					if (statuses.size() < count && isRecentAndNotIgnored(status, maxAgeMilliseconds, idsToIgnore)) statuses.add(status);
				}
				return statuses;
			}
		}, callback);
	}

	/**
	 * No callback is passed, so a failed post is only logged.
	 */
	public void postTweet(final StatusUpdate statusUpdate)
	{
		run(new TwitterCall<Status>()
		{
			public Status call(Twitter twitter) throws Exception
			{
				return twitter.updateStatus(statusUpdate);
			}
		}, null);
	}

	/**
	 * Built fresh for each call so it carries the access token current at that moment. Before
	 * sign-in it has only the consumer credentials, which is what the request-token step uses.
	 */
	private Twitter createTwitter()
	{
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY);
		builder.setOAuthConsumerSecret(CONSUMER_SECRET);
		Twitter twitter = new TwitterFactory(builder.build()).getInstance();
		if (accessToken != null) twitter.setOAuthAccessToken(accessToken);
		return twitter;
	}

	private <T> void run(final TwitterCall<T> call, final Callback<T> callback)
	{
		new AsyncTask<Void, Void, T>()
		{
			@Override
			protected T doInBackground(Void... params)
			{
				try
				{
					// Any exception, including Twitter errors and null inputs inside the call,
					// becomes a null result for the callback.
					return call.call(createTwitter());
				}
				catch (Exception e)
				{
					Log.w(TAG, "Twitter call failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(T data)
			{
				if (callback != null) callback.callback(CleverTwitterAPI.this, data);
			}
		}.execute();
	}
}
