package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class Source {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int genericError = R.string.genericError;
    public static int lineInMusicDescription = R.string.lineInMusicDescription;
    public static int lineInSessionLostMessage = R.string.lineInSessionLostMessage;
    public static int lineInTvAudioDescription = R.string.lineInTvAudioDescription;
    public static int loginErrorMessage = R.string.loginErrorMessage;
    public static int nowPlayingError = R.string.nowPlayingError;
    public static int presetSaved = R.string.presetSaved;
    // END named resource ids
}
