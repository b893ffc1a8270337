/*
 * Holds drawable and other resource identifiers in public static, non-final fields: twenty-three
 * lettered fields set to fixed numbers in a static block, then named fields copied from
 * R.drawable, R.dimen, R.attr and R.layout as their initializers run in source order. The first
 * read of any field initializes the class, so by then every field has its value; nothing here
 * writes them afterwards.
 */
package com.solrovia.garrabex;

/**
 * Abstract with no abstract members, so it serves only as a holder of static fields.
 */
public abstract class DrawableIds {
    public static int drawableIdA;
    public static int drawableIdB;
    public static int drawableIdC;
    public static int drawableIdD;
    public static int drawableIdE;
    public static int drawableIdF;
    public static int drawableIdG;
    public static int drawableIdH;
    public static int drawableIdI;
    public static int drawableIdJ;
    public static int drawableIdK;
    public static int drawableIdL;
    public static int drawableIdM;
    public static int drawableIdN;
    public static int drawableIdO;
    public static int drawableIdP;
    public static int drawableIdQ;
    public static int drawableIdR;
    public static int drawableIdS;
    public static int drawableIdT;
    public static int drawableIdU;
    public static int drawableIdV;
    public static int drawableIdW;

    /**
     * Assigns drawableIdA through drawableIdW in alphabetical order with values that rise at each
     * step, e.g. drawableIdB is drawableIdA plus 1, while drawableIdW at 2131165819 is 200 above
     * drawableIdV.
     */
    static
    {
        com.solrovia.garrabex.DrawableIds.drawableIdA = 2131165274;
        com.solrovia.garrabex.DrawableIds.drawableIdB = 2131165275;
        com.solrovia.garrabex.DrawableIds.drawableIdC = 2131165279;
        com.solrovia.garrabex.DrawableIds.drawableIdD = 2131165302;
        com.solrovia.garrabex.DrawableIds.drawableIdE = 2131165392;
        com.solrovia.garrabex.DrawableIds.drawableIdF = 2131165422;
        com.solrovia.garrabex.DrawableIds.drawableIdG = 2131165427;
        com.solrovia.garrabex.DrawableIds.drawableIdH = 2131165432;
        com.solrovia.garrabex.DrawableIds.drawableIdI = 2131165456;
        com.solrovia.garrabex.DrawableIds.drawableIdJ = 2131165463;
        com.solrovia.garrabex.DrawableIds.drawableIdK = 2131165468;
        com.solrovia.garrabex.DrawableIds.drawableIdL = 2131165472;
        com.solrovia.garrabex.DrawableIds.drawableIdM = 2131165476;
        com.solrovia.garrabex.DrawableIds.drawableIdN = 2131165514;
        com.solrovia.garrabex.DrawableIds.drawableIdO = 2131165515;
        com.solrovia.garrabex.DrawableIds.drawableIdP = 2131165556;
        com.solrovia.garrabex.DrawableIds.drawableIdQ = 2131165559;
        com.solrovia.garrabex.DrawableIds.drawableIdR = 2131165560;
        com.solrovia.garrabex.DrawableIds.drawableIdS = 2131165584;
        com.solrovia.garrabex.DrawableIds.drawableIdT = 2131165585;
        com.solrovia.garrabex.DrawableIds.drawableIdU = 2131165616;
        com.solrovia.garrabex.DrawableIds.drawableIdV = 2131165619;
        com.solrovia.garrabex.DrawableIds.drawableIdW = 2131165819;
    }

    /**
     * Reachable only from subclass constructors; the body does nothing, but creating a subclass
     * instance still runs this class's static initialization first.
     */
    public DrawableIds()
    {
        return;
    }

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int BLACK_QUESTION_POINT = R.drawable.black_question_point;
    /**
     * BLACK_QUESTION_POINT and EXCLAMATION_POINT are written in constant case but, like every
     * field here, are not final, so any code may reassign them.
     */
    public static int EXCLAMATION_POINT = R.drawable.exclamation_point;
    public static int actionBarIcon = R.drawable.action_bar_icon;
    public static int amazon_default = R.drawable.amazon_default;
    /**
     * The kind of each named value comes from the R table it reads, not from its name:
     * artworkCornerRadius, emptyViewPadding, groupIconSize, instructionsMargin, listItemSpacing,
     * singleButtonBottomMargin and tabIndicatorHeight read R.dimen and hold dimension ids.
     */
    public static int artworkCornerRadius = R.dimen.artworkCornerRadius;
    public static int blueCircleWithArrowLeft = R.drawable.blue_circle_with_arrow_left;
    public static int bralavio = R.drawable.bralavio;
    public static int dtsPlaceholderIcon = R.drawable.dts_placeholder_icon;
    public static int emptyViewPadding = R.dimen.emptyViewPadding;
    public static int groupIconSize = R.dimen.groupIconSize;
    public static int hdBadge = R.drawable.hd_badge;
    public static int hdHeaderBadge = R.drawable.hd_header_badge;
    public static int hiResBadge = R.drawable.hi_res_badge;
    /**
     * Read from R.attr rather than R.drawable, so it holds an attribute id that must be resolved
     * against a theme before it gives a drawable.
     */
    public static int home_as_up_bitmap = R.attr.home_as_up_bitmap;
    /**
     * Read from R.layout, so it holds a layout id and not a drawable id.
     */
    public static int ic_cast_menu_item = R.layout.ic_cast_menu_item;
    public static int ic_error_white_24dp = R.drawable.ic_error_white_24dp;
    public static int inUseIcon = R.drawable.in_use_icon;
    /**
     * Named like a margin but read from R.drawable, unlike the margin and spacing fields that read
     * R.dimen.
     */
    public static int inputHorizontalMargin = R.drawable.input_horizontal_margin;
    public static int inputSourceIcon = R.drawable.input_source_icon;
    public static int instructionsMargin = R.dimen.instructions_margin;
    public static int legacyModeIcon = R.drawable.legacy_mode_icon;
    public static int lineInNavIcon = R.drawable.line_in_nav_icon;
    public static int listItemSpacing = R.dimen.listItemSpacing;
    public static int menuIcon = R.drawable.menu_icon;
    public static int musicNavIcon = R.drawable.music_nav_icon;
    public static int navigationIcon = R.drawable.navigation_icon;
    public static int navigation_back_icon = R.drawable.navigation_back_icon;
    public static int nodeItemIcon = R.drawable.node_item_icon;
    public static int placeholderIcon = R.drawable.placeholder_icon;
    public static int playableItemIcon = R.drawable.playable_item_icon;
    public static int playableNodeIcon = R.drawable.playable_node_icon;
    public static int radar_blueray = R.drawable.radar_blueray;
    public static int settingsIcon = R.drawable.settings_icon;
    public static int setupHeaderIcon = R.drawable.setup_header_icon;
    public static int setupHeaderIconAlt = R.drawable.setup_header_icon_alt;
    public static int singleButtonBottomMargin = R.dimen.singleButtonBottomMargin;
    public static int sky_alert = R.drawable.sky_alert;
    public static int sobSpeakerIcon = R.drawable.sob_speaker_icon;
    public static int soundbarIcon = R.drawable.soundbar_icon;
    public static int speakerIcon = R.drawable.speaker_icon;
    public static int statusEightIcon = R.drawable.status_eight_icon;
    public static int statusFourIcon = R.drawable.status_four_icon;
    public static int statusSevenIcon = R.drawable.status_seven_icon;
    public static int tabIndicatorHeight = R.dimen.tabIndicatorHeight;
    public static int tintedIcon = R.drawable.tinted_icon;
    public static int tvAudioNavIcon = R.drawable.tv_audio_nav_icon;
    public static int tvAudioUnsupportedIcon = R.drawable.tv_audio_unsupported_icon;
    public static int ultraHdBadge = R.drawable.ultra_hd_badge;
    public static int ultraHdHeaderBadge = R.drawable.ultra_hd_header_badge;
    public static int unavailableIcon = R.drawable.unavailable_icon;
    public static int updateIcon = R.drawable.update_icon;
    /**
     * Last named field; the named initializers run after the static block above, so any of them
     * may read the lettered fields and get their assigned values.
     */
    public static int zoneIcon = R.drawable.zone_icon;
    // END named resource ids
}
