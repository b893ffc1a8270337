package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ConnectionListener {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int G1 = R.style.G1;
    public static int alertDialogTheme = R.style.alertDialogTheme;
    public static int dialogTheme = R.style.dialogTheme;
    public static int header_dialog_style = R.style.header_dialog_style;
    public static int loginTheme = R.style.loginTheme;
    public static int main_menu_theme = R.style.main_menu_theme;
    public static int tintedIndicatorAltTheme = R.style.tintedIndicatorAltTheme;
    public static int tintedIndicatorTheme = R.style.tintedIndicatorTheme;
    // END named resource ids
}
