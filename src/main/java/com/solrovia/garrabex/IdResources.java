package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class IdResources {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int bottomSheet = R.id.bottomSheet;
    public static int clearHistory = R.id.clearHistory;
    public static int closeButton = R.id.closeButton;
    public static int confirmButton = R.id.confirmButton;
    public static int footerDivider = R.id.footerDivider;
    public static int groupNameInput = R.id.groupNameInput;
    public static int groupNameMessage = R.id.groupNameMessage;
    public static int header = R.id.header;
    public static int headerTitle = R.id.headerTitle;
    public static int nowPlayingPanel = R.id.nowPlayingPanel;
    public static int station_menu_action = R.id.station_menu_action;
    public static int tabPager = R.id.tabPager;
    public static int viewTypeToggle = R.id.viewTypeToggle;
    // END named resource ids
}
