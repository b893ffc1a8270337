/*
 * Collects the identifiers and outcome of one report: guide, stream, item token, listen id, user,
 * an error flag and a message. Every field starts null, and the class does not implement
 * Serializable.
 */
package com.solrovia.garrabex.sdk.tunein.models;

public final class TuneInReport {
    private String mGuideId;
    private String mStreamId;
    private String mItemToken;
    /**
     * Boxed so an unset value reads as null; setListenId and setIsError take primitives, so once
     * set these fields cannot become null again through a setter.
     */
    private Long mListenId;
    private String mUsername;
    private Boolean mbIsError;
    private String mMessage;

    public final String getGuideId() { return this.mGuideId; }

    /**
     * May return null before setIsError runs; unboxing it straight into a boolean would throw
     * NullPointerException.
     */
    public final Boolean getIsError() { return this.mbIsError; }

    public final String getItemToken() {
        return this.mItemToken;
    }

    /**
     * Same null rule as getIsError: null until setListenId is called.
     */
    public final Long getListenId() {
        return this.mListenId;
    }

    public final String getMessage() { return this.mMessage; }

    public final String getStreamId() { return this.mStreamId; }

    public final String getUsername() {
        return this.mUsername;
    }

    public final void setGuideId(String guideId) {
        this.mGuideId = guideId;
    }

    public final void setIsError(boolean isError) {
        this.mbIsError = Boolean.valueOf(isError);
    }

    public final void setItemToken(String itemToken) {
        this.mItemToken = itemToken;
    }

    public final void setListenId(long listenId) {
        this.mListenId = Long.valueOf(listenId);
    }

    public final void setMessage(String message) {
        this.mMessage = message;
    }

    public final void setStreamId(String streamId) {
        this.mStreamId = streamId;
    }

    public final void setUsername(String username) {
        this.mUsername = username;
    }

    public String toString() {
        String guideId = this.mGuideId;
        String streamId = this.mStreamId;
        String itemToken = this.mItemToken;
        Long listenId = this.mListenId;
        String username = this.mUsername;
        // Null fields print as the text null, inside quotes for strings, e.g. mGuideId='null'.
        return "TuneInReport{mGuideId='" + guideId + "', mStreamId='" + streamId + "', mItemToken='" + itemToken + "', mListenId=" + listenId + ", mUserName='" + username + "', mbError=" + this.mbIsError + ", mMessage='" + this.mMessage + "'}";
    }
}
