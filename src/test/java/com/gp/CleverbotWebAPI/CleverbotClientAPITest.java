/*
 * Runs the same conversation against the com.gp.CleverbotWebAPI client. A first reply opens a
 * session, a broken server URL makes the next message come back null, and retryLastMessage resends
 * that message under a new session.
 */
package com.gp.CleverbotWebAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.torvitor.Clevertweeter.AppTestBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The twin library, com.gp.CleverbotWebAPI, against the Cleverbot stand-in. */
public class CleverbotClientAPITest extends AppTestBase {

	private final List<String> replies = new ArrayList<String>();

	@Test
	public void theTwinLibraryTalksTheSameWayAndRetriesOnTheFirstServer() throws Exception {
		CleverbotClientAPI client = new CleverbotClientAPI((sender, response) -> replies.add(response));
		client.sendMessage("I like my robots");
		settle();
		assertEquals("Why do you say you like your robots?", replies.get(0));
		String session = client.getSessionid();
		assertFalse(session.isEmpty());

		// Appending _gone sends the next request to a path the server does not answer, so the
		// listener gets null.
		client.url = new URL(client.url + "_gone");
		client.sendMessage("Robots dance");
		settle();
		assertNull(replies.get(1));
		client.retryLastMessage();
		settle();
		assertEquals("Why do you say Robots dance?", replies.get(2));
		assertNotEquals(session, client.getSessionid());
	}
}
