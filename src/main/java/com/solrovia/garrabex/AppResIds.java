package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class AppResIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int addAlleRenFab = R.string.addAlleRenFab;
    public static int artworkOval = R.drawable.artwork_oval;
    public static int defaultArtwork = R.drawable.default_artwork;
    public static int errorDialogResource = R.drawable.error_dialog_resource;
    public static int gridModeIcon = R.drawable.grid_mode_icon;
    public static int groupNameLayout = R.layout.group_name_layout;
    public static int hi_res_badge = R.drawable.hi_res_badge;
    public static int hiresToolbarIcon = R.drawable.hires_toolbar_icon;
    public static int hiresTrackIcon = R.drawable.hires_track_icon;
    public static int homeIndicatorIcon = R.drawable.home_indicator_icon;
    public static int illustrationPartner = R.drawable.illustration_partner;
    public static int inAppSetupIcon = R.drawable.in_app_setup_icon;
    public static int lineInMusicIcon = R.drawable.line_in_music_icon;
    public static int lineInTvAudioIcon = R.drawable.line_in_tv_audio_icon;
    public static int listModeIcon = R.drawable.list_mode_icon;
    public static int navigationIcon = R.drawable.navigation_icon;
    public static int navigation_icon = R.drawable.navigation_icon;
    public static int pandoraIcon = R.drawable.pandora_icon;
    public static int pauseIcon = R.drawable.pause_icon;
    public static int playIcon = R.drawable.play_icon;
    public static int redistributionTitle = R.string.redistributionTitle;
    public static int resourceId2131231352 = R.drawable.resource_id2131231352;
    public static int resourceId2131232281 = R.drawable.resourceId2131232281;
    public static int resourceId2131232287 = R.drawable.resourceId2131232287;
    public static int shuffleIcon = R.drawable.shuffle_icon;
    public static int speakerIcon = R.drawable.speaker_icon;
    public static int tidalLauncherWhiteLogoResourceId = R.drawable.tidal_launcher_white_logo_resource_id;
    public static int tidalTheme = R.style.tidalTheme;
    public static int unavailableDeviceIcon = R.drawable.unavailable_device_icon;
    public static int veltabex_service_icon = R.drawable.veltabex_service_icon;
    public static int veltabex_title = R.string.veltabex_title;
    public static int zoneIcon = R.drawable.zone_icon;
    // END named resource ids
}
