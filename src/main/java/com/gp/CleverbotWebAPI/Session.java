/*
 * Holds one parsed response as a flat set of optional string fields. The Simple XML framework
 * fills these fields by reflection, matching each child element to the field with the same name.
 * No field is checked against or derived from any other. The getter and setter pairs only read or
 * replace the stored reference. An element that is absent from the document leaves its field null,
 * so callers must be ready for null from every getter.
 */
package com.gp.CleverbotWebAPI;

import org.simpleframework.xml.Element;

/**
 * Model of Session
 * 
 */
public class Session {
    /**
     * required = false lets a read succeed when this element is missing, and the field keeps its
     * default null; without it the read would fail with an exception. The same flag is on every
     * field below, so no single element is mandatory and a sparse reply still produces a Session.
     * Because every field is a String, the element text is stored exactly as read. Turning a value
     * into a number, flag or list is left to the caller.
     */
    @Element(required = false)
    private String sessionid;
    @Element(required = false)
    private String response;
    @Element(required = false)
    private String reaction;
    @Element(required = false)
    private String reactionDegree;
    @Element(required = false)
    private String emotion;
    @Element(required = false)
    private String emotionDegree;
    @Element(required = false)
    private String logurl;
    /**
     * The vtext fields are declared from 8 down to 2. Their order does not affect reading, because
     * Simple matches elements by name rather than by position. Each one is still bound and read
     * independently of the others.
     */
    @Element(required = false)
    private String vtext8;
    @Element(required = false)
    private String vtext7;
    @Element(required = false)
    private String vtext6;
    @Element(required = false)
    private String vtext5;
    @Element(required = false)
    private String vtext4;
    @Element(required = false)
    private String vtext3;
    @Element(required = false)
    private String vtext2;
    @Element(required = false)
    private String prevref;
    @Element(required = false)
    private String asbotname;
    @Element(required = false)
    private String emotionaloutput;
    @Element(required = false)
    private String emotionalhistory;
    @Element(required = false)
    private String ttsvoice;
    @Element(required = false)
    private String ttsLocMP3;
    @Element(required = false)
    private String ttsLocTXT;
    @Element(required = false)
    private String ttsLocTXT3;
    @Element(required = false)
    private String ttsText;
    @Element(required = false)
    private String lineRef;
    @Element(required = false)
    private String lineURL;
    @Element(required = false)
    private String linePOST;
    @Element(required = false)
    private String lineChoices;
    @Element(required = false)
    private String lineChoicesAbbrev;
    /**
     * The element text is kept as one string even if it holds several values, because nothing in
     * this class splits or parses it.
     */
    @Element(required = false)
    private String dataValues;
    @Element(required = false)
    private String typing;
    @Element(required = false)
    private String typingData;
    @Element(required = false)
    private String islearning;
    @Element(required = false)
    private String divert;
    @Element(required = false)
    private String stimulus;
    @Element(required = false)
    private String sub;
    @Element(required = false)
    private String rpsais;

    /**
     * Returns the stored value unchanged. A null result means the element was absent from the
     * parsed document and no setter has supplied a value since.
     */
    public String getSessionid() {
        return sessionid;
    }

    /**
     * Stores the value with no validation. Passing null returns the field to the same state as an
     * absent element, so an empty or odd id is kept exactly as given.
     */
    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getReaction() {
        return reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public String getReactionDegree() {
        return reactionDegree;
    }

    public void setReactionDegree(String reactionDegree) {
        this.reactionDegree = reactionDegree;
    }

    public String getEmotion() {
        return emotion;
    }

    public void setEmotion(String emotion) {
        this.emotion = emotion;
    }

    public String getEmotionDegree() {
        return emotionDegree;
    }

    public void setEmotionDegree(String emotionDegree) {
        this.emotionDegree = emotionDegree;
    }

    public String getLogurl() {
        return logurl;
    }

    public void setLogurl(String logurl) {
        this.logurl = logurl;
    }

    public String getVtext8() {
        return vtext8;
    }

    public void setVtext8(String vtext8) {
        this.vtext8 = vtext8;
    }

    public String getVtext7() {
        return vtext7;
    }

    public void setVtext7(String vtext7) {
        this.vtext7 = vtext7;
    }

    public String getVtext6() {
        return vtext6;
    }

    public void setVtext6(String vtext6) {
        this.vtext6 = vtext6;
    }

    public String getVtext5() {
        return vtext5;
    }

    public void setVtext5(String vtext5) {
        this.vtext5 = vtext5;
    }

    public String getVtext4() {
        return vtext4;
    }

    public void setVtext4(String vtext4) {
        this.vtext4 = vtext4;
    }

    public String getVtext3() {
        return vtext3;
    }

    public void setVtext3(String vtext3) {
        this.vtext3 = vtext3;
    }

    public String getVtext2() {
        return vtext2;
    }

    public void setVtext2(String vtext2) {
        this.vtext2 = vtext2;
    }

    public String getPrevref() {
        return prevref;
    }

    public void setPrevref(String prevref) {
        this.prevref = prevref;
    }

    public String getAsbotname() {
        return asbotname;
    }

    public void setAsbotname(String asbotname) {
        this.asbotname = asbotname;
    }

    public String getEmotionaloutput() {
        return emotionaloutput;
    }

    public void setEmotionaloutput(String emotionaloutput) {
        this.emotionaloutput = emotionaloutput;
    }

    public String getEmotionalhistory() {
        return emotionalhistory;
    }

    public void setEmotionalhistory(String emotionalhistory) {
        this.emotionalhistory = emotionalhistory;
    }

    public String getTtsvoice() {
        return ttsvoice;
    }

    public void setTtsvoice(String ttsvoice) {
        this.ttsvoice = ttsvoice;
    }

    public String getTtsLocMP3() {
        return ttsLocMP3;
    }

    public void setTtsLocMP3(String ttsLocMP3) {
        this.ttsLocMP3 = ttsLocMP3;
    }

    public String getTtsLocTXT() {
        return ttsLocTXT;
    }

    public void setTtsLocTXT(String ttsLocTXT) {
        this.ttsLocTXT = ttsLocTXT;
    }

    public String getTtsLocTXT3() {
        return ttsLocTXT3;
    }

    public void setTtsLocTXT3(String ttsLocTXT3) {
        this.ttsLocTXT3 = ttsLocTXT3;
    }

    public String getTtsText() {
        return ttsText;
    }

    public void setTtsText(String ttsText) {
        this.ttsText = ttsText;
    }

    public String getLineRef() {
        return lineRef;
    }

    public void setLineRef(String lineRef) {
        this.lineRef = lineRef;
    }

    public String getLineURL() {
        return lineURL;
    }

    public void setLineURL(String lineURL) {
        this.lineURL = lineURL;
    }

    public String getLinePOST() {
        return linePOST;
    }

    public void setLinePOST(String linePOST) {
        this.linePOST = linePOST;
    }

    public String getLineChoices() {
        return lineChoices;
    }

    public void setLineChoices(String lineChoices) {
        this.lineChoices = lineChoices;
    }

    public String getLineChoicesAbbrev() {
        return lineChoicesAbbrev;
    }

    public void setLineChoicesAbbrev(String lineChoicesAbbrev) {
        this.lineChoicesAbbrev = lineChoicesAbbrev;
    }

    public String getDataValues() {
        return dataValues;
    }

    public void setDataValues(String dataValues) {
        this.dataValues = dataValues;
    }

    public String getTyping() {
        return typing;
    }

    public void setTyping(String typing) {
        this.typing = typing;
    }

    public String getTypingData() {
        return typingData;
    }

    public void setTypingData(String typingData) {
        this.typingData = typingData;
    }

    public String getIslearning() {
        return islearning;
    }

    public void setIslearning(String islearning) {
        this.islearning = islearning;
    }

    public String getDivert() {
        return divert;
    }

    public void setDivert(String divert) {
        this.divert = divert;
    }

    public String getStimulus() {
        return stimulus;
    }

    public void setStimulus(String stimulus) {
        this.stimulus = stimulus;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    /**
     * Strings are immutable, so handing out the stored reference lets no caller change this
     * record's state; only the matching setter can.
     */
    public String getRpsais() {
        return rpsais;
    }

    /**
     * Like every setter here, it overwrites the previous value without merging it or comparing it
     * to the old one. The last call wins, whether that call comes from the XML read or from
     * application code.
     */
    public void setRpsais(String rpsais) {
        this.rpsais = rpsais;
    }

}
