/*
 * An Android service that answers tweets through Cleverbot while it runs. TwitterNotifier reports
 * tweets through the listener below; each tweet's text is cleaned and sent to its own
 * CleverbotClientAPI, and CleverbotResponse later matches that client back to the tweet through
 * statusMap and attemptCounters. It then posts the bot's answer, shaped by the response method
 * stored for that tweet's category. The static helpers read and write the same shared-preferences
 * file, holding response methods, interval, tweet counters and a record of posted texts, so other
 * components can configure and inspect the service without binding to it.
 */
package com.torvitor.Clevertweeter;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.torvitor.CleverbotWebAPI.CleverbotClientAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.User;

public class TwitterResponderService extends Service implements CleverbotClientAPI.CleverbotClientAPIListenter
{
	/**
	 * Keyed by the client created for one tweet; the entry is removed when that client returns a
	 * non-null reply, or a null one after its last attempt.
	 */
	HashMap<CleverbotClientAPI, UserTweetPair> statusMap = new HashMap<CleverbotClientAPI, UserTweetPair>();

	/**
	 * Loaded from disk on each start command; CleverbotResponse uses it to post the replies.
	 */
	CleverTwitterAPI twitterAPI;
	/**
	 * Created and started in onStartCommand and stopped in onDestroy.
	 */
	TwitterNotifier notifier;

	private static final String PREFS_NAME = "TwitterResponderService_PREFS_NAME";
	private static final String PREFS_mentionsResponseMethod = "TwitterResponderService_PREFS_mentionsResponseMethod";
	private static final String PREFS_followingResponseMethod = "TwitterResponderService_PREFS_followingResponseMethod";
	private static final String PREFS_followersResponseMethod = "TwitterResponderService_PREFS_followersResponseMethod";
	private static final String PREFS_searchesResponseMethod = "TwitterResponderService_PREFS_searchesResponseMethod";
	private static final String PREFS_numberOfNewTweets = "TwitterResponderService_PREFS_numberOfNewTweets";
	private static final String PREFS_responseInterval = "TwitterResponderService_PREFS_responseInterval";
	private static final String PREFS_respondTypesForPostIDs = "TwitterResponderService_PREFS_respondTypesForPostIDs";
	private static final String PREFS_numberOfTweetsLeft = "TwitterResponderService_PREFS_numberOfTweetsLeft";
	private static final String PREFS_unlimited = "TwitterResponderService_PREFS_unlimited";

	/**
	 * Each callback creates one client per tweet and registers it in both maps before sending, so
	 * the reply callback can always look up the tweet and its counter. Search and mention
	 * callbacks take the author from the status; following and follower callbacks take the status
	 * from the user.
	 */
	private TwitterNotifier.ITweetListener notifier_newTweet = new TwitterNotifier.ITweetListener()
	{
		@Override
		public void TwitterNotifier_NewSearchTweet(Status status)
		{
			CleverbotClientAPI client = new CleverbotClientAPI(TwitterResponderService.this);
			statusMap.put(client, new UserTweetPair(status.getUser(), status, TwitterNotifier.RespondType.Search, "search"));
			attemptCounters.put(client, 0);
			client.sendMessage(modifyTweetForSending(status.getText()));
		}

		@Override
		public void TwitterNotifier_NewMention(Status status)
		{
			CleverbotClientAPI client = new CleverbotClientAPI(TwitterResponderService.this);
			statusMap.put(client, new UserTweetPair(status.getUser(), status, TwitterNotifier.RespondType.Mention, "mention"));
			attemptCounters.put(client, 0);
			client.sendMessage(modifyTweetForSending(status.getText()));
		}

		@Override
		public void TwitterNotifier_NewFollowingTweet(User user)
		{
			// The user's current status as carried by the twitter4j User object; its text is what
			// gets answered.
			Status status = user.getStatus();
			CleverbotClientAPI client = new CleverbotClientAPI(TwitterResponderService.this);
			statusMap.put(client, new UserTweetPair(user, status, TwitterNotifier.RespondType.Following, "following"));
			attemptCounters.put(client, 0);
			client.sendMessage(modifyTweetForSending(status.getText()));
		}

		@Override
		public void TwitterNotifier_NewFollowerTweet(User user)
		{
			Status status = user.getStatus();
			CleverbotClientAPI client = new CleverbotClientAPI(TwitterResponderService.this);
			statusMap.put(client, new UserTweetPair(user, status, TwitterNotifier.RespondType.Followers, "follower"));
			attemptCounters.put(client, 0);
			client.sendMessage(modifyTweetForSending(status.getText()));
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start command reloads the saved account and builds a fresh notifier; Start avoids
		// repeated start commands by checking IsStarted first.
		twitterAPI = CleverTwitterAPI.LoadFromDisk(getApplicationContext());
		notifier = new TwitterNotifier(twitterAPI, notifier_newTweet, this);

		notifier.start();

		// START_STICKY lets Android recreate the service after it is killed; the intent is never
		// read, so a null intent on restart does no harm.
		return START_STICKY;

	}

	@Override
	public void onDestroy()
	{
		notifier.stop();

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public static void Start(Context ctx)
	{
		// Only sends a start command when no instance of this class is found running.
		if (IsStarted(ctx) == false)
			{
				Intent serviceIntent = new Intent(ctx, TwitterResponderService.class);
				ctx.startService(serviceIntent);
			}
	}

	public static boolean IsStarted(Context ctx)
	{
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service of the device and matches on the fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			{
				if (TwitterResponderService.class.getName().equals(service.service.getClassName()))
					{
						isServiceRunning = true;
						break;
					}
			}

		return isServiceRunning;
	}

	public static void Stop(Context ctx)
	{
		Intent serviceIntent = new Intent(ctx, TwitterResponderService.class);
		ctx.stopService(serviceIntent);
	}

	/**
	 * Returns null when nothing has been stored yet. Each stored entry has the form "key;type"; an
	 * entry that does not split into exactly two parts, such as a key that itself contains ';', is
	 * skipped.
	 */
	public static Map<String, String> getRespondTypesForPostIDs(Context context)
	{
		Map<String, String> rtnMap = null;

		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Set<String> encodedStrings = prefs.getStringSet(PREFS_respondTypesForPostIDs, null);
		if (encodedStrings != null)
			{
				rtnMap = new HashMap<String, String>();

				for (String s : encodedStrings)
					{
						String[] parts = s.split(";");
						if (parts.length == 2)
							rtnMap.put(parts[0], parts[1]);
					}

			}

		return rtnMap;
	}

	public static void setRespondTypeForPostID(Context context, String postID, String type)
	{
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Copy, since the set returned by getStringSet must not be modified
		Set<String> encodedStrings = new HashSet<String>(sp.getStringSet(PREFS_respondTypesForPostIDs, new HashSet<String>()));

		// Stored in a set, so the same key and type pair is kept once; the same key with a
		// different type adds a second entry, and the map built by getRespondTypesForPostIDs keeps
		// whichever entry it reaches last.
		encodedStrings.add(postID + ";" + type);

		sp.edit().putStringSet(PREFS_respondTypesForPostIDs, encodedStrings).commit();
	}

	public static void setNumberOfTweetsLeft(Context context, int numberOfTweetsLeft)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFS_numberOfTweetsLeft, numberOfTweetsLeft);
		editor.commit();
	}

	public static int getNumberOfTweetsLeft(Context context)
	{
		// Returns 0 when the counter was never set.
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREFS_numberOfTweetsLeft, 0);
	}

	public static boolean getIsUnlimitedTweets(Context context)
	{
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_unlimited, false);
	}

	public static void setIsUnlimitedTweets(Context context, boolean value)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREFS_unlimited, value);
		editor.commit();
	}

	public static void setMentionsResponseMethod(ResponseMethod responseMethod, Context context)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFS_mentionsResponseMethod, responseMethod.ordinal());
		editor.commit();
	}

	public static void setFollowersResponseMethod(ResponseMethod responseMethod, Context context)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFS_followersResponseMethod, responseMethod.ordinal());
		editor.commit();
	}

	public static void setFollowingResponseMethod(ResponseMethod responseMethod, Context context)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFS_followingResponseMethod, responseMethod.ordinal());
		editor.commit();
	}

	public static void setSearchesResponseMethod(ResponseMethod responseMethod, Context context)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFS_searchesResponseMethod, responseMethod.ordinal());
		editor.commit();
	}

	public static ResponseMethod getMentionsResponseMethod(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Methods are saved as enum ordinals, so reordering the ResponseMethod constants changes
		// what saved settings mean. Defaults differ by category: Reply for mentions, Plain for
		// following and followers, RandomisePlain for searches.
		return ResponseMethod.values()[prefs.getInt(PREFS_mentionsResponseMethod, ResponseMethod.Reply.ordinal())];
	}

	public static ResponseMethod getFollowingResponseMethod(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return ResponseMethod.values()[prefs.getInt(PREFS_followingResponseMethod, ResponseMethod.Plain.ordinal())];
	}

	public static ResponseMethod getFollowersResponseMethod(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return ResponseMethod.values()[prefs.getInt(PREFS_followersResponseMethod, ResponseMethod.Plain.ordinal())];
	}

	public static ResponseMethod getSearchesResponseMethod(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return ResponseMethod.values()[prefs.getInt(PREFS_searchesResponseMethod, ResponseMethod.RandomisePlain.ordinal())];
	}

	/**
	 * 
	 * @param interval
	 *            in milliseconds
	 * @param context
	 */
	public static void setResponseInterval(int interval, Context context)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFS_responseInterval, interval);
		editor.commit();
	}

	/**
	 * 
	 * @param context
	 * @return interval in milliseconds
	 */
	public static int getResponseInterval(Context context)
	{
		// Defaults to 60 * 1000 ms, one minute.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREFS_responseInterval, 60 * 1000);
	}

	public static int getNumberOfNewTweets(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREFS_numberOfNewTweets, 0);
	}

	public static void resetNumberOfNewTweets(Context context)
	{
		setNumberOfNewTweets(context, 0);
	}

	static void setNumberOfNewTweets(Context context, int number)
	{
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(PREFS_numberOfNewTweets, number);
		editor.commit();
	}

	// Removes mentions and hashtags
	private String modifyTweetForSending(String tweet)
	{
		// Example: "@bob hi #fun @amy" loses the leading "@bob" up to the first space, giving " hi
		// #fun @amy", and then every '@' and '#' sign is stripped, giving " hi fun amy". A tweet
		// that is only "@bob", with no space, becomes empty.
		String rtnTweet = tweet;
		if (rtnTweet.startsWith("@")) /*
									 * Trim the "@username" at the beginning of
									 * the status
									 */
			{
				int spaceIndex = rtnTweet.indexOf(" ");
				rtnTweet = spaceIndex >= 0 ? rtnTweet.substring(spaceIndex) : "";
			}

		return rtnTweet.replace("@", "").replace("#", "");
	}

	/**
	 * Retry count per client, set to 0 when the tweet is sent and removed once the client is
	 * finished.
	 */
	HashMap<CleverbotClientAPI, Integer> attemptCounters = new HashMap<CleverbotClientAPI, Integer>();

	@Override
	public void CleverbotResponse(CleverbotClientAPI sender, String message)
	{
		// A null reply is retried while the counter is below 4, so one tweet gets at most five
		// requests: the first send and four retries.
		if (message == null && attemptCounters.get(sender) < 4)
			{
				attemptCounters.put(sender, attemptCounters.get(sender) + 1);
				sender.retryLastMessage();
			}
		else if (message != null)
			{
				attemptCounters.remove(sender);

				// Turns the leftover HTML numeric-reference fragments for the apostrophe and the
				// inverted question mark back into those characters.
				String s = message.replace("#39;", "'").replace("#191;", "\u00bf");

				UserTweetPair statusToRespondTo = statusMap.get(sender);
				// The entry is dropped as soon as a reply arrives, so the map holds only clients
				// still waiting for an answer.
				statusMap.remove(sender);

				User user = statusToRespondTo.user;

				if (user != null)
					{
						ResponseMethod method = getResponseMethod(statusToRespondTo.type);
						String newMessage = formatResponse(s, statusToRespondTo.status.getText(), user, method);

						if (newMessage != null)
							{

								StatusUpdate newStatus = new StatusUpdate(newMessage);
								if (method == ResponseMethod.Reply)
									newStatus.setInReplyToStatusId(statusToRespondTo.status.getId());

								twitterAPI.postTweet(newStatus);
								// The record is keyed by the posted text itself, together with the
								// category label of the original tweet.
								setRespondTypeForPostID(getApplicationContext(), newMessage, statusToRespondTo.respondToType);

								// The new-tweet counter always grows; tweets left only shrink when
								// the unlimited flag is off.
								setNumberOfNewTweets(getApplicationContext(), getNumberOfNewTweets(getApplicationContext()) + 1);
								if (!getIsUnlimitedTweets(this))
									{
										setNumberOfTweetsLeft(getApplicationContext(), getNumberOfTweetsLeft(getApplicationContext()) - 1);
									}
							}

					}

			}
		else
			{
				// After the fifth failed request the client is forgotten and the tweet gets no
				// reply.
				attemptCounters.remove(sender);
				statusMap.remove(sender);
			}
	}

	/**
	 * Reads the preference on every reply, so a changed setting takes effect without restarting
	 * the service.
	 */
	private ResponseMethod getResponseMethod(TwitterNotifier.RespondType type)
	{
		ResponseMethod responseMethod = null;
		switch (type)
		{
			case Mention:
				responseMethod = getMentionsResponseMethod(getApplicationContext());
				break;
			case Following:
				responseMethod = getFollowingResponseMethod(getApplicationContext());
				break;
			case Followers:
				responseMethod = getFollowersResponseMethod(getApplicationContext());
				break;
			case Search:
				responseMethod = getSearchesResponseMethod(getApplicationContext());
				break;
			default:
				break;

		}
		return responseMethod;
	}

	/**
	 * Returns null when the RT or PlainWithOriginal text cannot be cut to fit; CleverbotResponse
	 * then posts nothing.
	 */
	private String formatResponse(String message, String messageToRespondTo, User user, ResponseMethod responseMethod)
	{
		String s;
		switch (responseMethod)
		{
			case Reply:
				s = "@" + user.getScreenName() + " " + message;
				break;
			case Mention:
				s = "@" + user.getScreenName() + " " + message;
				break;
			case RT:
				String alternativeMessageToRespondTo = messageToRespondTo.replaceAll("@", "").replace("#", "");
				s = "RT @" + user.getScreenName() + " " + alternativeMessageToRespondTo + " | " + message;
				// Example: screen name "abc" gives the prefix "RT @abc " of 8 characters. With a
				// 150-character quoted text and a 10-character reply, the length is 8 + 150 + 3 +
				// 10 = 171, so 150 + 140 - 171 - 3 = 116 characters are kept. The result is 8 +
				// 116 + 6 + 10 = 140.
				if (s.length() >= 140)
					{
						// Holds when the prefix length plus the reply length is under 117, so more
						// than 17 characters of the quoted text survive the cut.
						if (s.length() - alternativeMessageToRespondTo.length() + 20 < 140)
							{
								String beginning = "RT @" + user.getScreenName() + " ";
								// When the quoted text already starts with "RT ", the prefix is
								// dropped, and the result is that much shorter than 140.
								if (alternativeMessageToRespondTo.startsWith("RT "))
									beginning = "";
								s = beginning
										+ alternativeMessageToRespondTo.substring(0, alternativeMessageToRespondTo.length()
												+ 140
												- s.length() - 3) + "... | " + message;
							}
						else
							{
								s = null;
							}
					}
				break;
			case Plain:
				s = message;
				break;
			case PlainWithOriginal:
				String originalWithoutAts = messageToRespondTo.replaceAll("@", "");
				s = originalWithoutAts + " | " + message;
				if (s.length() >= 140)
					{
						// Holds when the reply is shorter than 117 characters.
						if (s.length() - originalWithoutAts.length() + 20 < 140)
							{
								// The result is 136 characters. For a 150-character tweet without '@'
								// and a 10-character reply: length 163, keep 120, giving
								// 120 + 6 + 10 = 136.
								s = originalWithoutAts.substring(
										0,
										originalWithoutAts.length() - (s.length() - 130 - 3)) + "... | " + message;
							}
						else
							{
								s = null;
							}
					}
				break;
			case Randomise:
				// random(4) picks any of the first five constants by ordinal.
				s = formatResponse(message, messageToRespondTo, user,
						ResponseMethod.values()[random(4)]);
				break;
			case RandomisePlain:
				// Picks the constant with ordinal 3 or 4.
				s = formatResponse(message, messageToRespondTo, user,
						ResponseMethod.values()[random(1) + 3]);
				break;
			default:
				s = message;
				break;
		}

		return s;
	}

	private int random(int maxInclusive)
	{
		// Yields a value from 0 to maxInclusive, both included, using a new Random on each call.
		return new Random().nextInt(maxInclusive + 1);
	}
}
