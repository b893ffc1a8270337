/*
 * Holds Android resource ids as public static int fields, some as fixed numbers and the rest
 * copied from the generated R class, so other code can read them by field name. The fields are not
 * final, so any code may reassign them at runtime.
 */
package com.solrovia.garrabex;

public abstract class DimenIds
{

    /**
     * Literal values, unlike the fields below, which take their ids from R when the class
     * initializes.
     */
    public static int dimen_a = 2131427335;
    public static int dimen_b = 2131427364;
    public static int dimen_c = 2131427367;

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int a = R.integer.a;
    public static int album_art_corner_radius = R.dimen.album_art_corner_radius;
    public static int album_art_drawable_radius = R.dimen.album_art_drawable_radius;
    public static int animationDuration = R.integer.animationDuration;
    public static int background_art_corner_radius = R.dimen.background_art_corner_radius;
    public static int gridColumnCount = R.integer.gridColumnCount;
    public static int gridSpanCount = R.integer.gridSpanCount;
    public static int grid_column_count = R.integer.grid_column_count;
    public static int imageCornerRadius = R.dimen.imageCornerRadius;
    public static int moduleScrollPadding = R.dimen.moduleScrollPadding;
    public static int presetGridColumns = R.integer.presetGridColumns;
    public static int session_art_corner_radius = R.dimen.session_art_corner_radius;
    // END named resource ids
}
