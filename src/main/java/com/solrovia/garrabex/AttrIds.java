/*
 * Holds integer resource ids in mutable static fields: twelve carry literal values that are
 * written into their own names, and the rest copy entries from the generated R attr and anim
 * tables when the class initializes.
 */
package com.solrovia.garrabex;

public abstract class AttrIds {
    /**
     * Each literal field holds exactly the number in its name and is not tied to R, so
     * regenerating R does not change it.
     */
    public static int id2130771996 = 2130771996;
    public static int id2130771998 = 2130771998;
    public static int id2130772007 = 2130772007;
    public static int id2130772008 = 2130772008;
    public static int id2130772009 = 2130772009;
    public static int id2130772010 = 2130772010;
    public static int id2130772012 = 2130772012;
    public static int id2130772013 = 2130772013;
    public static int id2130772014 = 2130772014;
    public static int id2130772016 = 2130772016;
    public static int id2130772017 = 2130772017;
    public static int id2130772018 = 2130772018;

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int ATTRID_ICON_COLOR = R.attr.ATTRID_ICON_COLOR;
    /**
     * These fields are not final, so any code may reassign them at runtime and later readers see
     * the new value.
     */
    public static int backEnter = R.anim.back_enter;
    public static int backExit = R.anim.back_exit;
    public static int iconColorAttr = R.attr.iconColorAttr;
    public static int iconTheme = R.attr.iconTheme;
    public static int iconTint = R.attr.iconTint;
    public static int navigationIconColor = R.attr.navigationIconColor;
    public static int navigation_icon = R.attr.navigation_icon;
    public static int navigation_icon_tint = R.attr.navigation_icon_tint;
    public static int selectableItemBackgroundBorderless = R.attr.selectableItemBackgroundBorderless;
    public static int setup_theme_attribute = R.attr.setup_theme_attribute;
    // END named resource ids
}
