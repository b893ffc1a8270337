package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ColorIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int actionBarBackground = R.color.actionBarBackground;
    public static int actionBarLogo = R.color.actionBarLogo;
    public static int actionBarTitle = R.color.actionBarTitle;
    public static int activeTint = R.color.activeTint;
    public static int album_art_dim_overlay = R.color.album_art_dim_overlay;
    public static int album_art_tint = R.color.album_art_tint;
    public static int background = R.color.background;
    public static int criticalListeningTint = R.color.criticalListeningTint;
    public static int criticalZoneProgress = R.color.criticalZoneProgress;
    public static int disabledItemColor = R.color.disabledItemColor;
    public static int dts_primarycolorinverse = R.color.dts_primarycolorinverse;
    public static int enabledItemColor = R.color.enabledItemColor;
    public static int errorTopMsg = R.color.errorTopMsg;
    public static int headerDisabled = R.color.headerDisabled;
    public static int headerEnabled = R.color.headerEnabled;
    public static int homeAsUpTint = R.color.homeAsUpTint;
    public static int iconTint = R.color.iconTint;
    public static int icon_tint = R.color.icon_tint;
    public static int inactiveTint = R.color.inactiveTint;
    public static int itemActionActive = R.color.itemActionActive;
    public static int itemActionDefault = R.color.itemActionDefault;
    public static int menuIconTint = R.color.menuIconTint;
    public static int navigationIconTint = R.color.navigationIconTint;
    public static int offlineGrey = R.color.offlineGrey;
    public static int radioItemColor = R.color.radioItemColor;
    public static int selectedTint = R.color.selectedTint;
    public static int settingsStatusBar = R.color.settingsStatusBar;
    public static int settingsTitleColor = R.color.settingsTitleColor;
    public static int setup_status_completed = R.color.setup_status_completed;
    public static int setup_status_failure = R.color.setup_status_failure;
    public static int setup_status_in_progress = R.color.setup_status_in_progress;
    public static int setup_status_waiting = R.color.setup_status_waiting;
    public static int statusBar = R.color.statusBar;
    public static int status_text_active = R.color.status_text_active;
    public static int status_text_inactive = R.color.status_text_inactive;
    public static int textDefault = R.color.textDefault;
    public static int textHighlight = R.color.textHighlight;
    public static int textInactive = R.color.textInactive;
    public static int titleColor = R.color.titleColor;
    public static int tunein_accent = R.color.tunein_accent;
    public static int tunein_background = R.color.tunein_background;
    public static int volumeThumb = R.color.volumeThumb;
    public static int volumeTint = R.color.volumeTint;
    public static int workMessage = R.color.workMessage;
    // END named resource ids
}
