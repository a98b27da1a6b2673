/*
 * Runs TwitterResponderService under Robolectric and checks what it posts. The checks cover which
 * tweet it picks from mentions, followers, followed accounts and searches, how each response style
 * shapes and cuts the text, and how credits, the ignore list, failing Cleverbot calls and a
 * restarted polling loop change posting. Each test switches sources and styles on through the
 * static setters and puts tweets in with twitter.post. It then runs the service once through
 * respond or respondOnce, or keeps it running and moves the clock with advance.
 */
package com.torvitor.Clevertweeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import standins.TwitterStandIn.Tweet;

public class ResponderTest extends AppTestBase {

	/**
	 * It has no first- or second-person words, so the reply question quotes it unchanged, and the
	 * style checks below look for that quote; it is 67 characters long.
	 */
	private static final String ALICE_TWEET = "Just planted tomatoes in the garden, hoping for sunshine this week.";

	/**
	 * Every test starts signed in with 100 credits, so each credit count asserted below is
	 * measured from 100.
	 */
	@Before
	public void signedInWithCredits() throws Exception {
		signIn();
		TwitterResponderService.setNumberOfTweetsLeft(app, 100);
	}

	/** One run of the responder: a fresh start polls at once. Returns what it posted. */
	private List<Tweet> respond() {
		// The new posts are taken from the front of ownTweets, so this relies on that list putting
		// the newest first.
		int before = ownTweets().size();
		ServiceController<TwitterResponderService> service = startResponder();
		// Destroying the service straight after its start leaves only the poll made at start, so
		// each call counts one run.
		service.destroy();
		return ownTweets().subList(0, ownTweets().size() - before);
	}

	private Tweet respondOnce() {
		List<Tweet> posted = respond();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	@Test
	public void aMentionIsAnsweredWithACleverbotReplyLinkedToItAndCostsACredit() {
		TwitterNotifier.setRespondToMentions(true, app);
		Tweet mention = twitter.post("alice", "hello @tweeterbot, don't you think robots are fun?", -1);
		Tweet reply = respondOnce();
		assertTrue(reply.text, reply.text.startsWith("@alice ") && reply.text.contains("think robots"));
		// The Cleverbot reply sends the apostrophe as a numeric reference; the posted text must
		// hold a real apostrophe and no leftover "#39;".
		assertTrue(reply.text, reply.text.contains("don't") && !reply.text.contains("#39;"));
		assertEquals(mention.id, reply.inReplyToStatusId);
		// One reply costs one credit, so 100 becomes 99.
		assertEquals(99, TwitterResponderService.getNumberOfTweetsLeft(app));
		assertEquals(1, TwitterResponderService.getNumberOfNewTweets(app));
		// The response type is recorded with the reply's text as the key.
		assertEquals("mention", TwitterResponderService.getRespondTypesForPostIDs(app).get(reply.text));
		// A second run finds the mention already answered and posts nothing.
		assertTrue(respond().isEmpty());
	}

	@Test
	public void replyStylesFormatTheReplyAndCutItTo140Characters() {
		TwitterNotifier.setRespondToFollowers(true, app);
		// Each style gets a fresh tweet from alice and one run, so five credits go.
		ResponseMethod[] styles = { ResponseMethod.Reply, ResponseMethod.Mention, ResponseMethod.RT, ResponseMethod.PlainWithOriginal, ResponseMethod.Plain };
		for (ResponseMethod style : styles) {
			TwitterResponderService.setFollowersResponseMethod(style, app);
			Tweet original = twitter.post("alice", ALICE_TWEET, -1);
			Tweet reply = respondOnce();
			String text = reply.text;
			// Only the Reply style threads the post under the original; the others give -1.
			assertEquals(style == ResponseMethod.Reply ? original.id : -1, reply.inReplyToStatusId);
			if (style == ResponseMethod.Reply || style == ResponseMethod.Mention) {
				assertTrue(text, text.startsWith("@alice Why do you say Just planted tomatoes"));
			} else if (style == ResponseMethod.RT) {
				// RT quotes alice's tweet first, cut with "...", then the answer after " | ",
				// filling exactly 140 characters.
				assertTrue(text, text.startsWith("RT @alice Just planted") && text.contains("... | Why do you say"));
				assertEquals(140, text.length());
			} else if (style == ResponseMethod.PlainWithOriginal) {
				assertTrue(text, text.startsWith("Just planted") && text.contains("... | Why do you say"));
				// The same layout without the "RT @alice " prefix is expected at 136 characters.
				assertEquals(136, text.length());
			} else {
				assertTrue(text, text.startsWith("Why do you say Just planted tomatoes"));
			}
		}

		TwitterResponderService.setFollowersResponseMethod(ResponseMethod.PlainWithOriginal, app);
		twitter.post("alice", "Tomatoes with @ann @bob @cal @dee @eve @fay @gil @hal in the garden today, hoping for sunshine", -1);
		String cut = respondOnce().text;
		// The quoted names are expected without their @ signs.
		assertTrue(cut, cut.startsWith("Tomatoes with ann bob") && cut.contains("... | Why do you say"));
		assertEquals(136, cut.length());
		// This tweet is 132 characters (67 + 1 + 64).
		twitter.post("alice", ALICE_TWEET + " " + ALICE_TWEET.replace("tomatoes", "beans"), -1);
		assertTrue(respond().isEmpty());
		// Credits at 94 are 100 less five styles and the cut reply, so the run that posted nothing
		// cost nothing.
		assertEquals(94, TwitterResponderService.getNumberOfTweetsLeft(app));
	}

	@Test
	public void aSmallMentionQueueGoesFirstElseTheTweetWithFewestPenaltiesWins() {
		TwitterResponderService.setFollowersResponseMethod(ResponseMethod.Mention, app);
		TwitterResponderService.setFollowingResponseMethod(ResponseMethod.Mention, app);
		TwitterNotifier.setRespondToFollowers(true, app);
		TwitterNotifier.setRespondToFollowing(true, app);
		TwitterNotifier.setRespondToMentions(true, app);
		twitter.post("carol", "@tweeterbot what is for dinner", -1);
		// With only carol's mention waiting, the mention queue is answered first.
		assertTrue(respondOnce().text.startsWith("@carol "));

		twitter.post("alice", "Look at my tomatoes http://example.com/tomatoes", -1);
		// Alice's new tweet carries a link; this run answers @bob instead, and only the next run
		// reaches alice.
		assertTrue(respondOnce().text.startsWith("@bob "));
		assertTrue(respondOnce().text.startsWith("@alice "));
	}

	@Test
	public void searchesSkipOwnOldAndAnsweredTweetsAndTheIgnoreListIsKeptAndTrimmed() {
		// An ignore-list entry reads "id,time in milliseconds"; this one is 13 hours old and is
		// expected to be trimmed.
		long thirteenHoursAgo = System.currentTimeMillis() - 13 * 3600 * 1000L;
		app.getSharedPreferences("PREFS_TwitterNotifier", 0).edit()
				.putStringSet("PREFS_ignoreList", Collections.singleton("5," + thirteenHoursAgo)).commit();
		TwitterNotifier.setRespondToSearches(true, app);
		TwitterNotifier.setSearchTerms(Collections.singleton("robots"), app);
		TwitterResponderService.setSearchesResponseMethod(ResponseMethod.Plain, app);
		// The bot's own tweet matches the search term but must not be the one answered.
		twitter.post("tweeterbot", "I like robots", -1);

		Tweet reply = respondOnce();
		assertTrue(reply.text, reply.text.contains("Reading a book about robots"));
		Set<String> ignored = app.getSharedPreferences("PREFS_TwitterNotifier", 0).getStringSet("PREFS_ignoreList", null);
		assertEquals(1, ignored.size());
		assertFalse(ignored.contains("5," + thirteenHoursAgo));
		// A second run finds nothing left to answer.
		assertTrue(respond().isEmpty());
	}

	@Test
	public void searchesWaitWhileTheAccountCouldNotBeLookedUp() {
		TwitterNotifier.setRespondToSearches(true, app);
		TwitterNotifier.setSearchTerms(Collections.singleton("robots"), app);
		TwitterResponderService.setResponseInterval(1000, app);
		twitter.post("alice", "I like robots", -1);
		int before = ownTweets().size();
		// Twitter is unreachable only while the service starts, so the account lookup on the first
		// poll fails.
		twitter.setOnline(false);
		ServiceController<TwitterResponderService> service = startResponder();
		twitter.setOnline(true);
		advance(2);
		// Even with Twitter back and the clock moved on, no post is expected.
		assertEquals(before, ownTweets().size());
		service.destroy();
	}

	@Test
	public void aNotifierStoppedAndStartedAgainKeepsOnePollingLoop() {
		TwitterNotifier.setRespondToMentions(true, app);
		TwitterResponderService.setResponseInterval(1000, app);
		for (int i = 1; i <= 4; i++) twitter.post("carol", "@tweeterbot question " + i + "?", -1);
		int before = ownTweets().size();
		ServiceController<TwitterResponderService> service = startResponder();
		service.get().notifier.stop();
		service.get().notifier.start();
		settle();
		// After settling, two replies are out. One more tick adds exactly one, giving 3 rather
		// than more, so only one loop is polling after the stop and start.
		assertEquals(2, ownTweets().size() - before);
		advance(1);
		assertEquals(3, ownTweets().size() - before);
		service.destroy();
	}

	@Test
	public void aFailingCleverbotIsTriedFiveTimesThenNothingIsPosted() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port. Every request is counted and answered with
		// status 500 and, through the length -1, no body.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
		try {
			TwitterNotifier.setRespondToMentions(true, app);
			twitter.post("carol", "@tweeterbot are you there?", -1);
			assertTrue(respond().isEmpty());
			// Exactly five requests are made, nothing is posted and the credits stay at 100.
			assertEquals(5, requests.get());
			assertEquals(100, TwitterResponderService.getNumberOfTweetsLeft(app));
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void repliesStopWhenCreditsRunOutAndGoOnWhenUnlimited() {
		TwitterNotifier.setRespondToMentions(true, app);
		twitter.post("carol", "@tweeterbot are you there?", -1);
		TwitterResponderService.setNumberOfTweetsLeft(app, 0);
		// With the credit count at 0 the waiting mention is not answered.
		assertTrue(respond().isEmpty());

		TwitterResponderService.setIsUnlimitedTweets(app, true);
		respondOnce();
		// Unlimited mode posts despite a zero count, and the count is not lowered below 0.
		assertEquals(0, TwitterResponderService.getNumberOfTweetsLeft(app));
	}
}
