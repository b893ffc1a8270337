package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class StyleIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int advancedSettingsTheme = R.style.advancedSettingsTheme;
    public static int albums_style = R.style.albums_style;
    public static int artists_style = R.style.artists_style;
    public static int dialogTheme = R.style.dialogTheme;
    public static int dialog_theme = R.style.dialog_theme;
    public static int dspDelayTheme = R.style.dspDelayTheme;
    public static int fragmentTheme = R.style.fragmentTheme;
    public static int groupSelectDeviceTheme = R.style.groupSelectDeviceTheme;
    public static int jalsaLinTheme = R.style.jalsaLinTheme;
    public static int listTheme = R.style.listTheme;
    public static int rhapsody_theme = R.style.rhapsody_theme;
    public static int settingsTheme = R.style.settingsTheme;
    public static int setupTheme = R.style.setupTheme;
    public static int spotify_connect_theme = R.style.spotify_connect_theme;
    public static int stereo_setup_theme = R.style.stereo_setup_theme;
    public static int themeDefault = R.style.themeDefault;
    public static int themeNowPlayingQueue = R.style.themeNowPlayingQueue;
    public static int themePlaylist = R.style.themePlaylist;
    public static int themeResId = R.style.themeResId;
    public static int tidal_playlist_theme = R.style.tidal_playlist_theme;
    public static int tuneInLoginTheme = R.style.tuneInLoginTheme;
    public static int updateTheme = R.style.updateTheme;
    // END named resource ids
}
