/*
 * Keeps one chat conversation with a remote XML web service by sending the server-issued session
 * state back with every message. sendMessage posts the message and the stored fields through an
 * HttpPostAsync that calls back Response. Response copies the new session fields and passes the
 * reply text, or null on failure, to the listener. The first successful reply moves url to the
 * second base URL followed by rpsais. switchServer returns to the first URL and clears the
 * session, and retryLastMessage calls it before resending lastMessage.
 */
package com.gp.CleverbotWebAPI;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Main class for Cleverbot web API. Allows sending messages back and forth from the cleverbot web API.
 */
public class CleverbotClientAPI implements HttpPostAsync.HttpPostResponseListener<CleverbotResponse> {
	final static String icognoID = "YOUR_ICOGNO_ID";
	final static String icognoCheck = "YOUR_ICOGNO_CHECK";
	private final String baseURL = "http://app.cleverbot.com/webservicexml";
	private final String secondBaseURL = "http://app.cleverbot.com/webservicexml_ais_";
	/**
	 * Stays true until the first successful reply, which moves url to the second endpoint;
	 * switchServer sets it back to true.
	 */
	boolean isFirst = true;
	URL url = null;
	String sessionid = "";
	String rpsais = "";
	String lastMessage;
	/**
	 * The vtext, prevref and lineRef fields are sent with each request and replaced from each
	 * reply, which carries conversation context between calls.
	 */
	String vtext8 = "";
	String vtext7 = "";
	String vtext6 = "";
	String vtext5 = "";
	String vtext4 = "";
	String vtext3 = "";
	String vtext2 = "";
	String prevref = "";
	String lineRef = "";
	private CleverbotClientAPIListenter eventsListenter;

	public CleverbotClientAPI(CleverbotClientAPIListenter eventsListenter) {
		this.eventsListenter = eventsListenter;
		try {
			url = new URL(baseURL);
		} catch (MalformedURLException e) {
		}
	}

	public String getSessionid() {
		return sessionid;
	}

	/**
	 * Method responsible for sending a message to the Cleverbot server.
	 * 
	 * @param message
	 *            The message to send to Cleverbot.
	 */
	public void sendMessage(String message) {
		lastMessage = message;
		HttpPostAsync<CleverbotResponse> httpClient = new HttpPostAsync<CleverbotResponse>(url, this, CleverbotResponse.class, true);
		// Parameters are built from the current state at this point, so a second message sent
		// before the reply arrives reuses the older session values.
		httpClient.execute(getParams(message));
	}

	public void retryLastMessage() {
		// Only url, sessionid and rpsais are reset; the vtext history stays and is sent with the
		// retried message.
		switchServer();
		sendMessage(lastMessage);
	}

	public void switchServer() {
		isFirst = true;
		sessionid = "";
		rpsais = "";
		try {
			url = new URL(baseURL);
		} catch (MalformedURLException e) {
		}
	}

	@Override
	public void Response(CleverbotResponse response) {
		if (response == null) {
			eventsListenter.CleverbotResponse(this, null); // a null reply tells the listener that the request failed
		} else {
			sessionid = response.getSession().getSessionid();
			lineRef = response.getSession().getLineRef();
			vtext8 = response.getSession().getVtext8();
			vtext7 = response.getSession().getVtext7();
			vtext6 = response.getSession().getVtext6();
			vtext5 = response.getSession().getVtext5();
			vtext4 = response.getSession().getVtext4();
			vtext3 = response.getSession().getVtext3();
			vtext2 = response.getSession().getVtext2();
			prevref = response.getSession().getPrevref();
			lineRef = response.getSession().getLineRef();
			rpsais = response.getSession().getRpsais();
			// Only the first reply moves url: with rpsais "x" it becomes secondBaseURL + "x".
			// Later rpsais values are stored but not used for the URL until switchServer runs.
			if (isFirst) {
				isFirst = false;
				try {
					url = new URL(secondBaseURL + rpsais);
				} catch (MalformedURLException e) {
				}
			}
			eventsListenter.CleverbotResponse(this, response.getSession().getResponse());
		}
	}

	/**
	 * A null message is sent as an empty stimulus, since getQuery encodes null values as empty
	 * strings.
	 */
	private List<NameValuePair> getParams(String message) {
		List<NameValuePair> rtnList = new LinkedList<NameValuePair>();
		rtnList.add(new BasicNameValuePair("stimulus", message));
		rtnList.add(new BasicNameValuePair("sessionid", sessionid));
		rtnList.add(new BasicNameValuePair("vtext8", vtext8));
		rtnList.add(new BasicNameValuePair("vtext7", vtext7));
		rtnList.add(new BasicNameValuePair("vtext6", vtext6));
		rtnList.add(new BasicNameValuePair("vtext5", vtext5));
		rtnList.add(new BasicNameValuePair("vtext4", vtext4));
		rtnList.add(new BasicNameValuePair("vtext3", vtext3));
		rtnList.add(new BasicNameValuePair("vtext2", vtext2));
		rtnList.add(new BasicNameValuePair("prevref", prevref));
		rtnList.add(new BasicNameValuePair("lineRef", lineRef));
		rtnList.add(new BasicNameValuePair("icognoCheck", icognoCheck));
		rtnList.add(new BasicNameValuePair("icognoID", icognoID));
		return rtnList;
	}

	public static interface CleverbotClientAPIListenter {
		void CleverbotResponse(CleverbotClientAPI origin, String cleverbotResponse);
	}
}
