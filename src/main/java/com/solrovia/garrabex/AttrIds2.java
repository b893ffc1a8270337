/*
 * Holds integer resource identifiers in public static fields for other code to read: lettered
 * fields filled with fixed numbers in a static block, then named fields copied from the R.attr
 * table. Java runs the static block and then the named field initializers in source order the
 * first time the class is initialized. Because no field is final, none is inlined as a
 * compile-time constant, so the first read of any of them initializes the class. Every field stays
 * writable by any code.
 */
package com.solrovia.garrabex;

/**
 * Declared abstract, so it can't be instantiated directly; its fields are static and are read
 * through the class name without an instance.
 */
public abstract class AttrIds2 {
    /**
     * These uppercase-suffixed fields hold the int default 0 until the static block assigns them
     * after the lowercase ones, so a read during this class's own initialization, before the block
     * runs, would see 0.
     */
    public static int attrIdA;
    public static int attrIdB;
    public static int attrIdC;
    public static int attrIdD;
    public static int attrIdE;
    public static int attrIdF;
    public static int attrIdG;
    public static int attrIdH;
    public static int attrIdI;
    /**
     * Assigned first in the static block; across both series the values rise in assignment order,
     * from attrIdLowerA through attrIdLowerZ and then attrIdA through attrIdI.
     */
    public static int attrIdLowerA;
    public static int attrIdLowerB;
    public static int attrIdLowerC;
    public static int attrIdLowerD;
    public static int attrIdLowerE;
    public static int attrIdLowerF;
    public static int attrIdLowerG;
    public static int attrIdLowerH;
    public static int attrIdLowerI;
    public static int attrIdLowerJ;
    public static int attrIdLowerK;
    public static int attrIdLowerL;
    public static int attrIdLowerM;
    public static int attrIdLowerN;
    public static int attrIdLowerO;
    public static int attrIdLowerP;
    public static int attrIdLowerQ;
    public static int attrIdLowerR;
    public static int attrIdLowerS;
    public static int attrIdLowerT;
    public static int attrIdLowerU;
    public static int attrIdLowerV;
    public static int attrIdLowerW;
    public static int attrIdLowerX;
    public static int attrIdLowerY;
    public static int attrIdLowerZ;

    /**
     * Runs once, when the class is first initialized, and before the named-field initializers that
     * follow it in the source.
     */
    static
    {
        // Fixed literals rather than R references; the gaps between neighbours vary, e.g.
        // attrIdLowerB is attrIdLowerA plus 1, while attrIdLowerC is attrIdLowerB plus 285.
        com.solrovia.garrabex.AttrIds2.attrIdLowerA = 2130968576;
        com.solrovia.garrabex.AttrIds2.attrIdLowerB = 2130968577;
        com.solrovia.garrabex.AttrIds2.attrIdLowerC = 2130968862;
        com.solrovia.garrabex.AttrIds2.attrIdLowerD = 2130968966;
        com.solrovia.garrabex.AttrIds2.attrIdLowerE = 2130968968;
        com.solrovia.garrabex.AttrIds2.attrIdLowerF = 2130968969;
        com.solrovia.garrabex.AttrIds2.attrIdLowerG = 2130968975;
        com.solrovia.garrabex.AttrIds2.attrIdLowerH = 2130969009;
        com.solrovia.garrabex.AttrIds2.attrIdLowerI = 2130969021;
        com.solrovia.garrabex.AttrIds2.attrIdLowerJ = 2130969029;
        com.solrovia.garrabex.AttrIds2.attrIdLowerK = 2130969170;
        com.solrovia.garrabex.AttrIds2.attrIdLowerL = 2130969307;
        com.solrovia.garrabex.AttrIds2.attrIdLowerM = 2130969308;
        com.solrovia.garrabex.AttrIds2.attrIdLowerN = 2130969314;
        com.solrovia.garrabex.AttrIds2.attrIdLowerO = 2130969315;
        com.solrovia.garrabex.AttrIds2.attrIdLowerP = 2130969316;
        com.solrovia.garrabex.AttrIds2.attrIdLowerQ = 2130969318;
        com.solrovia.garrabex.AttrIds2.attrIdLowerR = 2130969319;
        com.solrovia.garrabex.AttrIds2.attrIdLowerS = 2130969320;
        com.solrovia.garrabex.AttrIds2.attrIdLowerT = 2130969321;
        com.solrovia.garrabex.AttrIds2.attrIdLowerU = 2130969322;
        com.solrovia.garrabex.AttrIds2.attrIdLowerV = 2130969323;
        com.solrovia.garrabex.AttrIds2.attrIdLowerW = 2130969325;
        com.solrovia.garrabex.AttrIds2.attrIdLowerX = 2130969326;
        com.solrovia.garrabex.AttrIds2.attrIdLowerY = 2130969385;
        com.solrovia.garrabex.AttrIds2.attrIdLowerZ = 2130969402;
        // The uppercase series continues the rising values where the lowercase series stops:
        // attrIdA at 2130969419 is 17 above attrIdLowerZ at 2130969402.
        com.solrovia.garrabex.AttrIds2.attrIdA = 2130969419;
        com.solrovia.garrabex.AttrIds2.attrIdB = 2130969420;
        com.solrovia.garrabex.AttrIds2.attrIdC = 2130969423;
        com.solrovia.garrabex.AttrIds2.attrIdD = 2130969424;
        com.solrovia.garrabex.AttrIds2.attrIdE = 2130969425;
        com.solrovia.garrabex.AttrIds2.attrIdF = 2130969574;
        com.solrovia.garrabex.AttrIds2.attrIdG = 2130969575;
        com.solrovia.garrabex.AttrIds2.attrIdH = 2130969577;
        com.solrovia.garrabex.AttrIds2.attrIdI = 2130969700;
    }

    /**
     * Callable only from a subclass constructor because the class is abstract; the body does
     * nothing, but building a subclass instance still initializes this class first.
     */
    public AttrIds2()
    {
        return;
    }

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int accentColor = R.attr.accentColor;
    public static int accentColorAttr = R.attr.accentColorAttr;
    /**
     * Each named field holds the value of its R.attr entry as it stands when this class is
     * initialized; names that differ only in spelling or case, such as accentColor and
     * accent_color, read separate R.attr entries, so changing one entry leaves the others' fields
     * as they are.
     */
    public static int accent_color = R.attr.accent_color;
    public static int actionBarBackgroundTheme = R.attr.actionBarBackgroundTheme;
    public static int actionBarIconAttr = R.attr.actionBarIconAttr;
    public static int actionBarIconTheme = R.attr.actionBarIconTheme;
    public static int actionBarIconTint = R.attr.actionBarIconTint;
    public static int actionBarThemeAttr = R.attr.actionBarThemeAttr;
    public static int actionDrawable = R.attr.actionDrawable;
    public static int actionTint = R.attr.actionTint;
    public static int action_bar_icon = R.attr.action_bar_icon;
    public static int arrowDrawable = R.attr.arrowDrawable;
    public static int backgroundAttr = R.attr.backgroundAttr;
    public static int backgroundFallbackAttr = R.attr.backgroundFallbackAttr;
    public static int cardThemeAttr = R.attr.cardThemeAttr;
    public static int clearIcon = R.attr.clearIcon;
    public static int defaultArtistIcon = R.attr.defaultArtistIcon;
    public static int defaultIcon = R.attr.defaultIcon;
    public static int defaultIconAttr = R.attr.defaultIconAttr;
    public static int defaultImage = R.attr.defaultImage;
    public static int default_icon = R.attr.default_icon;
    public static int dialog_message_text_appearance = R.attr.dialog_message_text_appearance;
    public static int dotDrawable = R.attr.dotDrawable;
    public static int fop = R.attr.fop;
    public static int headerBackgroundAttr = R.attr.headerBackgroundAttr;
    public static int highlightColor = R.attr.highlightColor;
    public static int homeAsUpBackground = R.attr.homeAsUpBackground;
    public static int homeAsUpIndicator = R.attr.homeAsUpIndicator;
    public static int homeIconTint = R.attr.homeIconTint;
    public static int homeIndicator = R.attr.homeIndicator;
    public static int homeIndicatorColor = R.attr.homeIndicatorColor;
    public static int homeIndicatorColorAttr = R.attr.homeIndicatorColorAttr;
    public static int homeIndicatorTint = R.attr.homeIndicatorTint;
    public static int iconTint = R.attr.iconTint;
    public static int iconTintAttr = R.attr.iconTintAttr;
    public static int iconTintColor = R.attr.iconTintColor;
    public static int icon_tint = R.attr.icon_tint;
    public static int indicatorDrawableAttr = R.attr.indicatorDrawableAttr;
    public static int instructionsContentLayout = R.attr.instructionsContentLayout;
    public static int isLightTheme = R.attr.isLightTheme;
    public static int listIcon = R.attr.listIcon;
    public static int listItemResource = R.attr.listItemResource;
    public static int masterVolumeAttr = R.attr.masterVolumeAttr;
    public static int navigationBackground = R.attr.navigationBackground;
    public static int navigationBadge = R.attr.navigationBadge;
    public static int navigationIcon = R.attr.navigationIcon;
    public static int navigationIconAttr = R.attr.navigationIconAttr;
    public static int navigationIconColor = R.attr.navigationIconColor;
    public static int navigationIconStyle = R.attr.navigationIconStyle;
    public static int navigationIconTheme = R.attr.navigationIconTheme;
    public static int navigationIconTint = R.attr.navigationIconTint;
    public static int navigationIconTintAttr = R.attr.navigationIconTintAttr;
    public static int navigation_icon = R.attr.navigation_icon;
    public static int navigation_icon_attr = R.attr.navigation_icon_attr;
    public static int navigation_icon_color = R.attr.navigation_icon_color;
    public static int navigation_icon_tint = R.attr.navigation_icon_tint;
    public static int podcastBackground = R.attr.podcastBackground;
    public static int presetIconStyle = R.attr.presetIconStyle;
    public static int searchHintIcon = R.attr.searchHintIcon;
    public static int searchHintTextColor = R.attr.searchHintTextColor;
    public static int searchIcon = R.attr.searchIcon;
    public static int searchPlateBackground = R.attr.searchPlateBackground;
    public static int searchTextColor = R.attr.searchTextColor;
    public static int spanCountAttr = R.attr.spanCountAttr;
    public static int speakerIconTint = R.attr.speakerIconTint;
    public static int speaker_icon_background = R.attr.speaker_icon_background;
    public static int tabDividerColor = R.attr.tabDividerColor;
    public static int tabIndicatorColor = R.attr.tabIndicatorColor;
    public static int tabStripStyle = R.attr.tabStripStyle;
    public static int textColorAttr = R.attr.textColorAttr;
    public static int themeColorAttr = R.attr.themeColorAttr;
    public static int themeHighlightColor = R.attr.themeHighlightColor;
    public static int theme_background_color = R.attr.theme_background_color;
    public static int tintColorAttr = R.attr.tintColorAttr;
    public static int upIndicator = R.attr.upIndicator;
    /**
     * The named initializers run after the static block, so a new initializer added here that
     * reads a lettered field gets its assigned value, while one placed above the static block
     * would read 0.
     */
    public static int upIndicatorColorAttr = R.attr.upIndicatorColorAttr;
    // END named resource ids
}
