/*
 * Tests the Cleverbot client against a local server. The first reply switches the client to a
 * server-specific URL and a session that later messages keep. A failure hands the listener null,
 * and retryLastMessage recovers with a fresh session.
 */
package com.torvitor.CleverbotWebAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvitor.Clevertweeter.AppTestBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CleverbotClientAPITest extends AppTestBase {

	private final List<String> replies = new ArrayList<String>();

	@Test
	public void theFirstReplyMovesTheClientToItsServerAndTheConversationGoesOn() {
		CleverbotClientAPI client = new CleverbotClientAPI((sender, response) -> replies.add(response));
		client.sendMessage("I like my robots");
		settle();
		assertEquals("Why do you say you like your robots?", replies.get(0));
		// After the first reply, the URL ends in the server value held in rpsais.
		assertEquals("http://app.cleverbot.com/webservicexml_ais_" + client.rpsais, client.url.toString());
		String session = client.getSessionid();
		assertFalse(session.isEmpty());

		// Repeating a message within the session gets a reply that notes the repeat, and the
		// session id stays the same.
		client.sendMessage("I like my robots");
		settle();
		assertEquals("You said that already. Why do you say you like your robots again?", replies.get(1));
		assertEquals(session, client.getSessionid());
	}

	@Test
	public void afterTheSessionServerFailsRetryStartsAFreshSessionOnTheFirstServer() throws Exception {
		CleverbotClientAPI client = new CleverbotClientAPI((sender, response) -> replies.add(response));
		client.sendMessage("I like my robots");
		settle();
		String session = client.getSessionid();
		client.url = new URL(client.url + "_gone");
		client.sendMessage("I like my robots");
		settle();
		assertNull(replies.get(1));
		client.retryLastMessage();
		settle();
		assertEquals(3, replies.size());
		assertNotNull(replies.get(2));
		assertTrue(replies.get(2), replies.get(2).contains("you like your robots"));
		assertNotEquals(session, client.getSessionid());
	}

	@Test
	public void aFailedRequestHandsTheListenerNull() {
		// Points the HTTP proxy at port 1, where nothing answers, so the request fails and the
		// listener is called exactly once, with null.
		System.setProperty("http.proxyPort", "1");
		new CleverbotClientAPI((sender, response) -> replies.add(response)).sendMessage("hello");
		settle();
		assertEquals(1, replies.size());
		assertNull(replies.get(0));
	}
}
