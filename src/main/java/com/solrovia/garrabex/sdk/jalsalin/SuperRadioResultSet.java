/*
 * Holds one search result split into live radio stations, talk stations and custom radios. Each of
 * the three arrays is set separately and may stay null. getLength gives the combined size.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

public class SuperRadioResultSet implements Serializable
{
    private static final long serialVersionUID = -3013725349558778066L;

    private LiveRadioStation[] mLiveRadioStations;
    private TalkStation[] mTalkStations;
    private CustomRadio[] mCustomRadios;

    public CustomRadio[] getCustomRadios()
    { return (mCustomRadios); }

    /**
     * Counts a null array as zero. For example, 2 custom radios, no live stations and 3 talk
     * stations give 5.
     */
    public int getLength()
    {
        int count = 0;

        if (mCustomRadios != null) {
            count += mCustomRadios.length;
        }

        if (mLiveRadioStations != null) {
            count += mLiveRadioStations.length;
        }

        if (mTalkStations != null) {
            count += mTalkStations.length;
        }

        return count;
    }

    public LiveRadioStation[] getLiveRadioStations()
    { return (mLiveRadioStations); }

    public TalkStation[] getTalkStations()
    { return (mTalkStations); }

    public void setCustomRadios(CustomRadio[] customRadios)
    { mCustomRadios = customRadios; }

    public void setLiveRadioStations(LiveRadioStation[] liveRadioStations)
    { mLiveRadioStations = liveRadioStations; }

    public void setTalkStations(TalkStation[] talkStations)
    { mTalkStations = talkStations; }

}
