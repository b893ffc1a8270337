package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Where a stream was started from, as the streaming and reporting calls send it.
 */
public enum PlayedFromType
{
    PLAYED_FROM_TYPE_LIVE_RADIO(1),
    PLAYED_FROM_TYPE_CUSTOM_TALK(2),
    PLAYED_FROM_TYPE_PLAYLIST_COLLECTION(3);

    private final int mValue;

    PlayedFromType(int value)
    { mValue = value; }

    public int getValue()
    { return (mValue); }
}
