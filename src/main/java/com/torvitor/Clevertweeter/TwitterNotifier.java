/*
 * Polls Twitter on an Android Handler and feeds a listener one candidate tweet per round, drawn
 * from mentions, from followers' and followed accounts' latest statuses, and from searches. Each
 * poll reloads the source switches and search terms from shared preferences, drops expired ignore
 * entries, then starts a fetch for each enabled source. Every fetch callback marks its source
 * finished and calls statusesAdded. Once all enabled sources are finished, statusesAdded picks one
 * tweet, records it in the persisted ignore list and notifies the listener. start must run first
 * so the ignore list is loaded; stop cancels the pending poll.
 */
package com.torvitor.Clevertweeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import twitter4j.Status;
import twitter4j.User;

public class TwitterNotifier
{
	private static final String PREFS_ignoreList = "PREFS_ignoreList";
	private static final String PREFS_NAME = "PREFS_TwitterNotifier";

	private static final String PREFS_respondToMentions = "PREFS_respondToMentions";
	private static final String PREFS_respondToFollowers = "PREFS_respondToFollowers";
	private static final String PREFS_respondToFollowing = "PREFS_respondToFollowing";
	private static final String PREFS_respondToSearches = "PREFS_respondToSearches";
	/**
	 * Search terms are kept under two keys: the set is what polling reads, while the string form
	 * is only stored and read back through its own getter and setter.
	 */
	private static final String PREFS_searchTerms = "PREFS_searchTerms";
	private static final String PREFS_searchTermsAsString = "PREFS_searchTermsAsString";

	public enum RespondType
	{
		Mention,
		Following,
		Followers,
		Search
	}

	/**
	 * Four minutes in milliseconds (240,000); the least gap between two mention fetches.
	 */
	private static final long INTERVAL_TO_REFRESH_MENTIONS = 1000 * 60 * 4;
	/**
	 * Twelve hours in milliseconds (43,200,000); the oldest tweet that is queued or kept in the
	 * ignore list.
	 */
	private static final long MAX_AGE_TO_RESPOND = 1000 * 60 * 60 * 12;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so every scheduled
	 * poll runs on that thread.
	 */
	Handler handler = new Handler();
	Runnable pollTask = new Runnable()
	{
		public void run()
		{
			poll();
		}
	};

	public interface ITweetListener
	{
		void TwitterNotifier_NewMention(Status status);

		void TwitterNotifier_NewSearchTweet(Status tweet);

		void TwitterNotifier_NewFollowerTweet(User user);

		void TwitterNotifier_NewFollowingTweet(User user);
	}

	CleverTwitterAPI twitterAPI;
	ITweetListener tweetListener;
	Context context;
	HashSet<StatusToIgnore> ignoreList;
	/**
	 * Candidate queues: mentions are appended to, while the other three are replaced whenever a
	 * fetch returns data.
	 */
	ArrayList<Status> potentialMentionsToRespondTo = new ArrayList<Status>();
	ArrayList<Status> potentialSearchesToRespondTo = new ArrayList<Status>();
	ArrayList<User> potentialFollowersToRespondTo = new ArrayList<User>();
	ArrayList<User> potentialFriendsToRespondTo = new ArrayList<User>();

	boolean respondToMentions = false;
	boolean respondToFollowers = false;
	boolean respondToFriends = false;
	boolean respondToSearches = false;
	/**
	 * Each flag is set by its source's fetch (or skip) and cleared only after statusesAdded hands
	 * out a tweet.
	 */
	boolean mentionsFinished;
	boolean followersFinished;
	boolean friendsFinished;
	boolean searchesFinished;
	Date lastUpdatedMentions;
	/**
	 * Sizes of the last non-empty follower and friend fetches, used to decide when to fetch again.
	 */
	int numberOfFriendsReturned;
	int numberOfFollowersReturned;
	Set<String> searchTerms;
	boolean cancelled;
	User loggedInUser;

	public TwitterNotifier(CleverTwitterAPI twitterAPI, ITweetListener tweetListener, Context c)
	{
		this.tweetListener = tweetListener;
		this.twitterAPI = twitterAPI;
		this.context = c;
		// Set from both the return value and the callback, so a later callback result overwrites
		// what the call returned.
		this.loggedInUser = twitterAPI.getLoggedInUser(new CleverTwitterAPI.Callback<User>()
		{
			public void callback(CleverTwitterAPI sender, User data)
			{
				loggedInUser = data;
			}
		});
	}

	public void start()
	{
		cancelled = false;

		// Replaces any in-memory ignore list with the persisted one before the first poll uses it.
		ignoreList = getIgnoreList();

		poll();
	}

	public void stop()
	{
		cancelled = true;
		// Only a poll already posted is removed; fetches already in flight still report back.
		handler.removeCallbacks(pollTask);
	}

	public static void setRespondToMentions(boolean enabled, Context context)
	{
		// Mode 0 is MODE_PRIVATE; commit writes synchronously before returning.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(PREFS_respondToMentions, enabled);
		e.commit();
	}

	public static void setRespondToFollowers(boolean enabled, Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(PREFS_respondToFollowers, enabled);
		e.commit();
	}

	public static void setRespondToFollowing(boolean enabled, Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(PREFS_respondToFollowing, enabled);
		e.commit();
	}

	public static void setRespondToSearches(boolean enabled, Context c)
	{
		SharedPreferences prefs = c.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(PREFS_respondToSearches, enabled);
		e.commit();
	}

	public static boolean getRespondToMentions(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

		return prefs.getBoolean(PREFS_respondToMentions, false);
	}

	public static boolean getRespondToFollowers(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

		return prefs.getBoolean(PREFS_respondToFollowers, false);
	}

	public static boolean getRespondToFollowing(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

		return prefs.getBoolean(PREFS_respondToFollowing, false);
	}

	public static boolean getRespondToSearches(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

		return prefs.getBoolean(PREFS_respondToSearches, false);
	}

	public static String getSearchTermsAsString(Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);

		return prefs.getString(PREFS_searchTermsAsString, "");
	}

	public static void setSearchTerms(Set<String> searchTerms, Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		prefs.edit().putStringSet(PREFS_searchTerms, searchTerms).commit();
	}

	public static void setSearchTermsString(String searchTerms, Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		prefs.edit().putString(PREFS_searchTermsAsString, searchTerms).commit();
	}

	void poll()
	{
		// stop() removes the posted run; a stopped notifier returns here without rescheduling.
		if (cancelled) return;

		// Fetching is skipped when neither unlimited tweets nor any remaining tweets are allowed,
		// but the next poll is still scheduled below.
		if (TwitterResponderService.getIsUnlimitedTweets(context) || TwitterResponderService.getNumberOfTweetsLeft(context.getApplicationContext()) > 0)
		{
			// Preferences are reread first so switches changed since the last poll take effect,
			// and expired ignore entries are dropped before their IDs are sent with the fetches.
			refreshFilters();

			trimIgnoreList();

			if (respondToMentions) addMentions();

			if (respondToFollowers) addFollowers();

			if (respondToFriends) addFriends();

			if (respondToSearches) addSearches();
		}

		// Rescheduled right after the fetches start, without waiting for their callbacks.
		handler.postDelayed(pollTask, TwitterResponderService.getResponseInterval(context.getApplicationContext()));

	}

	void statusesAdded()
	{
		// Passes only when each source is either disabled or finished, so only the last enabled
		// fetch to report goes on. Example: with mentions and searches enabled, a mentions
		// callback arriving first sees searchesFinished false and returns.
		if ((!respondToMentions || (respondToMentions && mentionsFinished)) && (!respondToFollowers || (respondToFollowers && followersFinished)) && (!respondToFriends
				|| (respondToFriends && friendsFinished)) && (!respondToSearches || (respondToSearches && searchesFinished)))
		{
			if (potentialFollowersToRespondTo.size() != 0 || potentialFriendsToRespondTo.size() != 0 || potentialMentionsToRespondTo.size() != 0 || potentialSearchesToRespondTo
					.size() != 0)
			{
				mentionsFinished = false;
				followersFinished = false;
				friendsFinished = false;
				searchesFinished = false;

				// With 1 to 14 mentions queued the first one is taken without scoring; with none,
				// or 15 or more, every queue is scored together.
				if (potentialMentionsToRespondTo.size() > 0 && potentialMentionsToRespondTo.size() < 15)
				{
					Status tweet = potentialMentionsToRespondTo.get(0);
					potentialMentionsToRespondTo.remove(0);
					ignoreList.add(new StatusToIgnore(tweet.getId(), tweet.getCreatedAt().getTime()));
					tweetListener.TwitterNotifier_NewMention(tweet);
				}
				else
				{
					prioritiseRemainingTweets();
				}

				// Persisted after each hand-off so a restart does not offer the same tweet again.
				saveIgnoreList();
			}
		}
	}

	private void prioritiseRemainingTweets()
	{
		// Treats the four queues as one index range in the order mentions, searches, followers,
		// friends. Example: sizes 2, 3, 1, 0 give indices 0–1 for mentions, 2–4 for searches
		// (index minus 2) and 5 for the follower.
		int totalTweets = potentialMentionsToRespondTo.size() + potentialSearchesToRespondTo.size() + potentialFollowersToRespondTo.size() + potentialFriendsToRespondTo.size();
		int highestPriority = -100000;
		int bestIndex = 0;

		for (int i = 0; i < totalTweets; i++)
		{
			Status tweet;

			if (i < potentialMentionsToRespondTo.size())
			{
				tweet = potentialMentionsToRespondTo.get(i);
			}
			else if (i < potentialMentionsToRespondTo.size() + potentialSearchesToRespondTo.size())
			{
				tweet = potentialSearchesToRespondTo.get(i - potentialMentionsToRespondTo.size());
			}
			else if (i < potentialMentionsToRespondTo.size() + potentialSearchesToRespondTo.size() + potentialFollowersToRespondTo.size())
			{
				tweet = potentialFollowersToRespondTo.get(i - potentialMentionsToRespondTo.size() - potentialSearchesToRespondTo.size()).getStatus();
			}
			else
			{
				tweet = potentialFriendsToRespondTo.get(i - potentialMentionsToRespondTo.size() - potentialSearchesToRespondTo.size() - potentialFollowersToRespondTo.size()).getStatus();
			}

			int priority = calculatePriority(tweet);

			// Using >= lets a later entry win a tie, so among equal scores a friend beats a
			// follower, a search result and a mention.
			if (priority >= highestPriority)
			{
				highestPriority = priority;
				bestIndex = i;
			}
		}

		// The same offsets as in the loop turn bestIndex back into a queue and a position within
		// it.
		if (bestIndex < potentialMentionsToRespondTo.size())
		{
			Status tweet = potentialMentionsToRespondTo.get(bestIndex);
			potentialMentionsToRespondTo.remove(bestIndex);
			ignoreList.add(new StatusToIgnore(tweet.getId(), tweet.getCreatedAt().getTime()));
			tweetListener.TwitterNotifier_NewMention(tweet);
		}
		else if (bestIndex < potentialMentionsToRespondTo.size() + potentialSearchesToRespondTo.size())
		{
			Status tweet = potentialSearchesToRespondTo.get(bestIndex - potentialMentionsToRespondTo.size());
			potentialSearchesToRespondTo.remove(bestIndex - potentialMentionsToRespondTo.size());
			ignoreList.add(new StatusToIgnore(tweet.getId(), tweet.getCreatedAt().getTime()));
			tweetListener.TwitterNotifier_NewSearchTweet(tweet);
		}
		else if (bestIndex < potentialMentionsToRespondTo.size() + potentialSearchesToRespondTo.size() + potentialFollowersToRespondTo.size())
		{
			User user = potentialFollowersToRespondTo.get(bestIndex - potentialMentionsToRespondTo.size() - potentialSearchesToRespondTo.size());
			potentialFollowersToRespondTo.remove(bestIndex - potentialMentionsToRespondTo.size() - potentialSearchesToRespondTo.size());
			Status tweet = user.getStatus();
			ignoreList.add(new StatusToIgnore(tweet.getId(), tweet.getCreatedAt().getTime()));
			tweetListener.TwitterNotifier_NewFollowerTweet(user);
		}
		else
		{
			User user = potentialFriendsToRespondTo.get(bestIndex - potentialMentionsToRespondTo.size() - potentialSearchesToRespondTo.size() - potentialFollowersToRespondTo.size());
			potentialFriendsToRespondTo.remove(bestIndex - potentialMentionsToRespondTo.size() - potentialSearchesToRespondTo.size() - potentialFollowersToRespondTo.size());
			Status tweet = user.getStatus();
			ignoreList.add(new StatusToIgnore(tweet.getId(), tweet.getCreatedAt().getTime()));
			tweetListener.TwitterNotifier_NewFollowingTweet(user);
		}

	}

	private int calculatePriority(Status tweet)
	{
		// Scores start at 1000 and lose points for traits. Example: a retweet with two links that
		// contains "@" scores 1000 - 100 - 100 - 30 = 770.
		int evaluation = 1000;

		// A text starting with "RT" counts as a retweet even when the API flag is false; the
		// penalty applies once.
		if (tweet.isRetweet() || tweet.getText().startsWith("RT")) evaluation -= 100;

		evaluation -= tweet.getURLEntities().length * 50;

		if (tweet.getText().contains("@")) evaluation -= 30;

		return evaluation;
	}

	private void refreshFilters()
	{
		respondToMentions = getRespondToMentions(context);
		respondToFollowers = getRespondToFollowers(context);
		respondToFriends = getRespondToFollowing(context);
		respondToSearches = getRespondToSearches(context);
		searchTerms = getSearchTerms();
	}

	private Set<String> getSearchTerms()
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		// An empty set is returned when no terms were ever saved.
		Set<String> set = prefs.getStringSet(PREFS_searchTerms, new HashSet<String>());

		return set;
	}

	private void addMentions()
	{
		// Skips fetching while mentions are still queued or the last fetch was under four minutes
		// ago, yet still marks mentions finished so the gate in statusesAdded can open. Example: a
		// fetch 3 minutes ago is 180,000 ms old, under 240,000, so it is skipped.
		if (potentialMentionsToRespondTo.size() > 0 || (lastUpdatedMentions != null && lastUpdatedMentions.getTime() > new Date().getTime() - INTERVAL_TO_REFRESH_MENTIONS))
		{
			mentionsFinished = true;
			statusesAdded();
			return;
		}

		// Stamped before the request, so a fetch that returns nothing still waits the full
		// interval.
		lastUpdatedMentions = new Date();

		CleverTwitterAPI.Callback<ArrayList<Status>> callback = new CleverTwitterAPI.Callback<ArrayList<Status>>()
		{
			public void callback(CleverTwitterAPI sender, ArrayList<Status> data)
			{
				if (data != null && data.size() > 0)
				{
					for (Status tweet : data)
					{
						// Only mentions created within the last twelve hours are queued.
						if (tweet.getCreatedAt().getTime() > new Date().getTime() - MAX_AGE_TO_RESPOND)
						{
							potentialMentionsToRespondTo.add(tweet);
						}
					}
				}

				mentionsFinished = true;
				statusesAdded();
			}
		};

		// The IDs of tweets already handed out are passed along with the request.
		twitterAPI.getMentions(callback, getIgnoreListIDs());
	}

	private void addFollowers()
	{
		// Refetches once the queue is 10 or fewer or has shrunk to the last fetch size minus 10 or
		// below. Example: 30 returned and 25 queued gives 25 > 20, so no fetch; at 20 queued a
		// fetch happens.
		if (potentialFollowersToRespondTo.size() > 10 && potentialFollowersToRespondTo.size() > numberOfFollowersReturned - 10)
		{
			followersFinished = true;
			statusesAdded();
			return;
		}

		CleverTwitterAPI.Callback<ArrayList<User>> callback = new CleverTwitterAPI.Callback<ArrayList<User>>()
		{
			public void callback(CleverTwitterAPI sender, ArrayList<User> data)
			{
				if (data != null && data.size() > 0)
				{
					numberOfFollowersReturned = data.size();
					// A null or empty result leaves the old queue in place; a non-empty one
					// replaces it.
					potentialFollowersToRespondTo = new ArrayList<User>();

					for (User user : data)
					{
						potentialFollowersToRespondTo.add(user);
					}
				}

				followersFinished = true;
				statusesAdded();
			}
		};

		twitterAPI.getFollowersStatuses(callback, 500, MAX_AGE_TO_RESPOND, getIgnoreListIDs());
	}

	private void addFriends()
	{
		if (potentialFriendsToRespondTo.size() > 10 && potentialFriendsToRespondTo.size() > numberOfFriendsReturned - 10)
		{
			friendsFinished = true;
			statusesAdded();
			return;
		}

		CleverTwitterAPI.Callback<ArrayList<User>> callback = new CleverTwitterAPI.Callback<ArrayList<User>>()
		{
			public void callback(CleverTwitterAPI sender, ArrayList<User> data)
			{
				if (data != null && data.size() > 0)
				{
					numberOfFriendsReturned = data.size();
					potentialFriendsToRespondTo = new ArrayList<User>();

					for (User user : data)
					{
						potentialFriendsToRespondTo.add(user);
					}
				}

				friendsFinished = true;
				statusesAdded();
			}
		};

		twitterAPI.getFriendsStatuses(callback, 500, MAX_AGE_TO_RESPOND, getIgnoreListIDs());
	}

	private void addSearches()
	{
		// Search results are refetched only once 4 or fewer remain queued.
		if (potentialSearchesToRespondTo.size() > 4)
		{
			searchesFinished = true;
			statusesAdded();
			return;
		}

		CleverTwitterAPI.Callback<ArrayList<Status>> callback = new CleverTwitterAPI.Callback<ArrayList<Status>>()
		{
			public void callback(CleverTwitterAPI sender, ArrayList<Status> data)
			{
				if (data != null && data.size() > 0)
				{
					potentialSearchesToRespondTo = new ArrayList<Status>();

					for (Status tweet : data)
					{
						// Drops the logged-in user's own tweets, and every tweet while that user is
						// unknown (its lookup failed), so the account doesn't answer itself.
						if (loggedInUser != null && tweet.getUser().getId() != loggedInUser.getId()) potentialSearchesToRespondTo.add(tweet);
					}
				}

				searchesFinished = true;
				statusesAdded();
			}
		};

		twitterAPI.getSearchStatuses(callback, searchTerms, 10, MAX_AGE_TO_RESPOND, getIgnoreListIDs());
	}

	private HashSet<StatusToIgnore> getIgnoreList()
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		// Each stored entry is the "id,time" text written by saveIgnoreList.
		Set<String> set = prefs.getStringSet(PREFS_ignoreList, new HashSet<String>());

		HashSet<StatusToIgnore> statuses = new HashSet<StatusToIgnore>();

		for (String s : set)
		{
			statuses.add(StatusToIgnore.fromString(s));
		}

		return statuses;
	}

	private HashSet<Long> getIgnoreListIDs()
	{
		HashSet<Long> ids = new HashSet<Long>();

		for (StatusToIgnore tweet : ignoreList)
		{
			ids.add(tweet.id);
		}

		return ids;
	}

	private void saveIgnoreList()
	{
		// The whole stored set is rewritten from the in-memory list on each save.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
		Set<String> set = new HashSet<String>();

		for (StatusToIgnore l : ignoreList)
		{
			set.add(l.toString());
		}

		prefs.edit().putStringSet(PREFS_ignoreList, set).commit();
	}

	private void trimIgnoreList()
	{
		// Entries are gathered first and removed afterwards, since removing from a HashSet while
		// iterating it throws ConcurrentModificationException.
		ArrayList<StatusToIgnore> toRemove = new ArrayList<StatusToIgnore>();

		for (StatusToIgnore sti : ignoreList)
		{
			// time holds the tweet's creation time, so entries for tweets over twelve hours old
			// are dropped.
			if (sti.time < (new Date().getTime()) - TwitterNotifier.MAX_AGE_TO_RESPOND) toRemove.add(sti);
		}

		for (StatusToIgnore sti : toRemove)
		{
			ignoreList.remove(sti);
		}
	}

	/**
	 * With no equals or hashCode override, a HashSet compares entries by identity, so two entries
	 * with the same id and time are both kept.
	 */
	public static class StatusToIgnore
	{
		/**
		 * id is the status ID; time is its creation time in milliseconds since the epoch.
		 */
		public long id, time;

		public StatusToIgnore(long id, long time)
		{
			this.id = id;
			this.time = time;
		}

		public static StatusToIgnore fromString(String s)
		{
			// Example: "123,456" gives id 123 and time 456; text without a comma or with a
			// non-numeric part throws.
			String[] pieces = s.split(",");

			return new StatusToIgnore(Long.decode(pieces[0]), Long.decode(pieces[1]));
		}

		@Override
		public String toString()
		{
			return id + "," + time;
		}
	}

}
