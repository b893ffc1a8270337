package com.solrovia.garrabex.sdk.tidal;

/**
 * What the speaker is told when Tidal takes the zone: the signed-in account (empty when none)
 * and the sound quality chosen for streaming.
 */
public class TidalSourceInfo {
    private final String mUserName;
    private final String mSoundQuality;

    TidalSourceInfo(String userName, String soundQuality) {
        mUserName = userName;
        mSoundQuality = soundQuality;
    }

    static TidalSourceInfo current() {
        TidalSingleton session = TidalSingleton.getInstance();
        if (session.getContext() == null || !session.hasCredentials()) {
            return new TidalSourceInfo("", TidalSoundQuality.LOW.getValue());
        }
        return new TidalSourceInfo(session.getUserName(), session.getSoundQualityOrDefault().getValue());
    }

    public String getUserName() {
        return mUserName;
    }

    public String getSoundQuality() {
        return mSoundQuality;
    }

    @Override
    public String toString() {
        return mUserName + ";" + mSoundQuality;
    }
}
