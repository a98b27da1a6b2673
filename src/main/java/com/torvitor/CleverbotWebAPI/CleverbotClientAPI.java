/*
 * Keeps one chat conversation going by posting each message as a form, then copying the
 * conversation state from every parsed reply back into its fields so the next request sends it
 * again. sendMessage builds the parameter list from those fields and starts an HttpPostAsync task,
 * which calls Response when it completes. Response updates the state and passes the reply text, or
 * null on failure, to the listener. The first reply also moves later requests from the base
 * endpoint to one built from the rpsais value, and switchServer undoes that move.
 */
package com.torvitor.CleverbotWebAPI;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CleverbotClientAPI implements HttpPostAsync.HttpPostResponseListener<CleverbotResponse> {
    static final String icognoCheck = "YOUR_ICOGNO_CHECK";
    static final String icognoID = "YOUR_ICOGNO_ID";
    /**
     * Kept so retryLastMessage can resend it; it stays null until the first sendMessage.
     */
    String lastMessage;
    private CleverbotClientAPIListenter eventsListenter;
    URL url;
    private final String baseURL = "http://app.cleverbot.com/webservicexml";
    private final String secondBaseURL = "http://app.cleverbot.com/webservicexml_ais_";
    /**
     * True until a reply arrives after construction or switchServer; while it is true, requests go
     * to the base endpoint.
     */
    boolean isFirst = true;
    /**
     * Conversation state echoed to the server on each request; it starts empty, then holds
     * whatever the latest reply carried, including null when the reply lacked that element.
     */
    String sessionid = "";
    String rpsais = "";
    String vtext8 = "";
    String vtext7 = "";
    String vtext6 = "";
    String vtext5 = "";
    String vtext4 = "";
    String vtext3 = "";
    String vtext2 = "";
    String prevref = "";
    String lineRef = "";

    public interface CleverbotClientAPIListenter {
        void CleverbotResponse(CleverbotClientAPI client, String response);
    }

    public CleverbotClientAPI(CleverbotClientAPIListenter eventsListenter) {
        this.eventsListenter = eventsListenter;
        try {
            this.url = new URL(this.baseURL);
        } catch (MalformedURLException e) {
        }
    }

    public String getSessionid() {
        return this.sessionid;
    }

    public void sendMessage(String message) {
        this.lastMessage = message;
        // Each call makes a fresh task because an AsyncTask runs once; the parameters are read
        // from the fields now, so a reply still in flight does not affect this request.
        new HttpPostAsync<CleverbotResponse>(this.url, this, CleverbotResponse.class, true).execute(getParams(message));
    }

    public void retryLastMessage() {
        // Drops the session and server choice first, so the resend starts a new session at the
        // base endpoint; the vtext and ref fields are kept.
        switchServer();
        sendMessage(this.lastMessage);
    }

    public void switchServer() {
        this.isFirst = true;
        this.sessionid = "";
        this.rpsais = "";
        try {
            this.url = new URL(this.baseURL);
        } catch (MalformedURLException e) {
        }
    }

    @Override
    public void Response(CleverbotResponse cleverbotResponse) {
        // Null means the HTTP task failed or could not parse the reply; the listener then gets
        // null and no state changes.
        if (cleverbotResponse == null) {
            this.eventsListenter.CleverbotResponse(this, null);
            return;
        }
        this.sessionid = cleverbotResponse.getSession().getSessionid();
        this.lineRef = cleverbotResponse.getSession().getLineRef();
        this.vtext8 = cleverbotResponse.getSession().getVtext8();
        this.vtext7 = cleverbotResponse.getSession().getVtext7();
        this.vtext6 = cleverbotResponse.getSession().getVtext6();
        this.vtext5 = cleverbotResponse.getSession().getVtext5();
        this.vtext4 = cleverbotResponse.getSession().getVtext4();
        this.vtext3 = cleverbotResponse.getSession().getVtext3();
        this.vtext2 = cleverbotResponse.getSession().getVtext2();
        this.prevref = cleverbotResponse.getSession().getPrevref();
        this.lineRef = cleverbotResponse.getSession().getLineRef();
        this.rpsais = cleverbotResponse.getSession().getRpsais();
        // The first reply tells which server to use for the rest of the conversation
        if (this.isFirst) {
            this.isFirst = false;
            try {
                this.url = new URL(this.secondBaseURL + this.rpsais);
            } catch (MalformedURLException e) {
            }
        }
        this.eventsListenter.CleverbotResponse(this, cleverbotResponse.getSession().getResponse());
    }

    private List<NameValuePair> getParams(String message) {
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("stimulus", message));
        params.add(new BasicNameValuePair("sessionid", this.sessionid));
        params.add(new BasicNameValuePair("vtext8", this.vtext8));
        params.add(new BasicNameValuePair("vtext7", this.vtext7));
        params.add(new BasicNameValuePair("vtext6", this.vtext6));
        params.add(new BasicNameValuePair("vtext5", this.vtext5));
        params.add(new BasicNameValuePair("vtext4", this.vtext4));
        params.add(new BasicNameValuePair("vtext3", this.vtext3));
        params.add(new BasicNameValuePair("vtext2", this.vtext2));
        params.add(new BasicNameValuePair("prevref", this.prevref));
        params.add(new BasicNameValuePair("lineRef", this.lineRef));
        params.add(new BasicNameValuePair("icognoCheck", icognoCheck));
        params.add(new BasicNameValuePair("icognoID", icognoID));
        return params;
    }
}
