/*
 * Holds the string fields of a reply's session element, one per XML child, filled by the Simple
 * XML Persister when CleverbotResponse is parsed. Each field is optional, so a child the reply
 * lacks leaves that field null instead of failing the whole parse. The client reads only
 * sessionid, response, the vtext values, prevref, lineRef and rpsais, copying them into its own
 * state after each reply; every other field is reachable only through its getter. All getters and
 * setters are plain field access with no checks or conversions.
 */
package com.torvitor.CleverbotWebAPI;

import org.simpleframework.xml.Element;

public class Session {
    /**
     * With no name given, Simple XML matches each element by the field name, so renaming a field
     * changes which child it reads.
     */
    @Element(required = false)
    private String asbotname;
    @Element(required = false)
    private String dataValues;
    @Element(required = false)
    private String divert;
    @Element(required = false)
    private String emotion;
    @Element(required = false)
    private String emotionDegree;
    @Element(required = false)
    private String emotionalhistory;
    @Element(required = false)
    private String emotionaloutput;
    @Element(required = false)
    private String islearning;
    @Element(required = false)
    private String lineChoices;
    @Element(required = false)
    private String lineChoicesAbbrev;
    @Element(required = false)
    private String linePOST;
    /**
     * Copied by the client after each reply and posted back as the lineRef parameter.
     */
    @Element(required = false)
    private String lineRef;
    @Element(required = false)
    private String lineURL;
    @Element(required = false)
    private String logurl;
    @Element(required = false)
    private String prevref;
    @Element(required = false)
    private String reaction;
    @Element(required = false)
    private String reactionDegree;
    /**
     * The reply text handed to the client's listener; if the element is absent it stays null, the
     * same value the listener gets when the request fails.
     */
    @Element(required = false)
    private String response;
    /**
     * The first reply after a reset supplies this value, which the client appends to its second
     * endpoint for later requests.
     */
    @Element(required = false)
    private String rpsais;
    /**
     * Posted back with every request; when a reply lacks it, the next request sends an empty
     * sessionid because the query builder turns null into empty text.
     */
    @Element(required = false)
    private String sessionid;
    @Element(required = false)
    private String stimulus;
    @Element(required = false)
    private String sub;
    @Element(required = false)
    private String ttsLocMP3;
    @Element(required = false)
    private String ttsLocTXT;
    @Element(required = false)
    private String ttsLocTXT3;
    @Element(required = false)
    private String ttsText;
    @Element(required = false)
    private String ttsvoice;
    @Element(required = false)
    private String typing;
    @Element(required = false)
    private String typingData;
    /**
     * vtext2 through vtext8 are posted back unchanged under the same names, carrying the
     * conversation so far from one request to the next.
     */
    @Element(required = false)
    private String vtext2;
    @Element(required = false)
    private String vtext3;
    @Element(required = false)
    private String vtext4;
    @Element(required = false)
    private String vtext5;
    @Element(required = false)
    private String vtext6;
    @Element(required = false)
    private String vtext7;
    @Element(required = false)
    private String vtext8;

    /**
     * Read by the client right after parsing; the value is stored and resent, not checked.
     */
    public String getSessionid() {
        return this.sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    /**
     * Returned to the listener as the reply text without trimming or decoding; every ampersand was
     * already removed before parsing.
     */
    public String getResponse() {
        return this.response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getReaction() {
        return this.reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public String getReactionDegree() {
        return this.reactionDegree;
    }

    public void setReactionDegree(String reactionDegree) {
        this.reactionDegree = reactionDegree;
    }

    public String getEmotion() {
        return this.emotion;
    }

    public void setEmotion(String emotion) {
        this.emotion = emotion;
    }

    public String getEmotionDegree() {
        return this.emotionDegree;
    }

    public void setEmotionDegree(String emotionDegree) {
        this.emotionDegree = emotionDegree;
    }

    public String getLogurl() {
        return this.logurl;
    }

    public void setLogurl(String logurl) {
        this.logurl = logurl;
    }

    /**
     * These getters feed the client's matching fields one to one: the vtext8 read here becomes the
     * vtext8 request parameter.
     */
    public String getVtext8() {
        return this.vtext8;
    }

    public void setVtext8(String vtext8) {
        this.vtext8 = vtext8;
    }

    public String getVtext7() {
        return this.vtext7;
    }

    public void setVtext7(String vtext7) {
        this.vtext7 = vtext7;
    }

    public String getVtext6() {
        return this.vtext6;
    }

    public void setVtext6(String vtext6) {
        this.vtext6 = vtext6;
    }

    public String getVtext5() {
        return this.vtext5;
    }

    public void setVtext5(String vtext5) {
        this.vtext5 = vtext5;
    }

    public String getVtext4() {
        return this.vtext4;
    }

    public void setVtext4(String vtext4) {
        this.vtext4 = vtext4;
    }

    public String getVtext3() {
        return this.vtext3;
    }

    public void setVtext3(String vtext3) {
        this.vtext3 = vtext3;
    }

    public String getVtext2() {
        return this.vtext2;
    }

    public void setVtext2(String vtext2) {
        this.vtext2 = vtext2;
    }

    /**
     * prevref is posted back as the prevref parameter after each reply.
     */
    public String getPrevref() {
        return this.prevref;
    }

    public void setPrevref(String prevref) {
        this.prevref = prevref;
    }

    public String getAsbotname() {
        return this.asbotname;
    }

    public void setAsbotname(String asbotname) {
        this.asbotname = asbotname;
    }

    public String getEmotionaloutput() {
        return this.emotionaloutput;
    }

    public void setEmotionaloutput(String emotionaloutput) {
        this.emotionaloutput = emotionaloutput;
    }

    public String getEmotionalhistory() {
        return this.emotionalhistory;
    }

    public void setEmotionalhistory(String emotionalhistory) {
        this.emotionalhistory = emotionalhistory;
    }

    public String getTtsvoice() {
        return this.ttsvoice;
    }

    public void setTtsvoice(String ttsvoice) {
        this.ttsvoice = ttsvoice;
    }

    public String getTtsLocMP3() {
        return this.ttsLocMP3;
    }

    public void setTtsLocMP3(String ttsLocMP3) {
        this.ttsLocMP3 = ttsLocMP3;
    }

    public String getTtsLocTXT() {
        return this.ttsLocTXT;
    }

    public void setTtsLocTXT(String ttsLocTXT) {
        this.ttsLocTXT = ttsLocTXT;
    }

    public String getTtsLocTXT3() {
        return this.ttsLocTXT3;
    }

    public void setTtsLocTXT3(String ttsLocTXT3) {
        this.ttsLocTXT3 = ttsLocTXT3;
    }

    public String getTtsText() {
        return this.ttsText;
    }

    public void setTtsText(String ttsText) {
        this.ttsText = ttsText;
    }

    /**
     * Read by the client to fill the lineRef parameter of the next request.
     */
    public String getLineRef() {
        return this.lineRef;
    }

    public void setLineRef(String lineRef) {
        this.lineRef = lineRef;
    }

    public String getLineURL() {
        return this.lineURL;
    }

    public void setLineURL(String lineURL) {
        this.lineURL = lineURL;
    }

    public String getLinePOST() {
        return this.linePOST;
    }

    public void setLinePOST(String linePOST) {
        this.linePOST = linePOST;
    }

    public String getLineChoices() {
        return this.lineChoices;
    }

    public void setLineChoices(String lineChoices) {
        this.lineChoices = lineChoices;
    }

    public String getLineChoicesAbbrev() {
        return this.lineChoicesAbbrev;
    }

    public void setLineChoicesAbbrev(String lineChoicesAbbrev) {
        this.lineChoicesAbbrev = lineChoicesAbbrev;
    }

    /**
     * Like the other getters from here down except getRpsais, nothing in the client reads this
     * value; it is available to any code holding the parsed reply.
     */
    public String getDataValues() {
        return this.dataValues;
    }

    public void setDataValues(String dataValues) {
        this.dataValues = dataValues;
    }

    public String getTyping() {
        return this.typing;
    }

    public void setTyping(String typing) {
        this.typing = typing;
    }

    public String getTypingData() {
        return this.typingData;
    }

    public void setTypingData(String typingData) {
        this.typingData = typingData;
    }

    public String getIslearning() {
        return this.islearning;
    }

    public void setIslearning(String islearning) {
        this.islearning = islearning;
    }

    public String getDivert() {
        return this.divert;
    }

    public void setDivert(String divert) {
        this.divert = divert;
    }

    public String getStimulus() {
        return this.stimulus;
    }

    public void setStimulus(String stimulus) {
        this.stimulus = stimulus;
    }

    public String getSub() {
        return this.sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    /**
     * Read on every reply, but it only moves the endpoint on the first reply after construction or
     * switchServer, when the client builds its next endpoint from it; later values are stored
     * without changing the endpoint.
     */
    public String getRpsais() {
        return this.rpsais;
    }

    /**
     * Setting this on a parsed object does not change the client's endpoint, since the client
     * reads the value only inside its response handler.
     */
    public void setRpsais(String rpsais) {
        this.rpsais = rpsais;
    }
}
