package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Helper for giving action bar menu items a custom action view styled like an action button.
 */
public abstract class ActionViewHelper {

    /**
     * Inflates the given layout and sets it as the action view of the menu item.
     * @param actionMenuItem The menu item to customize.
     * @param context the context used to inflate the layout and resolve the theme.
     * @param layoutId The ID of the layout file to inflate in the action bar.
     */
    protected final void setActionViewFromLayout(MenuItem actionMenuItem, Context context,
                                                 int layoutId) {
        // Set the action view from the layout file specified and initialize default properties.
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root means the layout's own root layout_ attributes are not applied; the layout
        // params set below are the only ones the view gets.
        View actionBarImage = layoutInflater.inflate(layoutId, null);

        // Get the padding attributes from the action bar button style.
        int paddingLeft = -1;
        // Missing left, right and minimum size values default to -1, while top and bottom
        // default to 0.
        int paddingRight = -1;
        int paddingTop = 0;
        int paddingBottom = 0;
        int minWidth = 0;
        int minHeight = 0;
        TypedValue value = new TypedValue();
        // If the theme has no actionButtonStyle, the view keeps its inflated padding and gets no
        // layout params before becoming the action view.
        if (context.getTheme().resolveAttribute(android.R.attr.actionButtonStyle, value, true)) {
            TypedArray arr = context.obtainStyledAttributes(value.resourceId, new int[]{
                    android.R.attr.paddingLeft, android.R.attr.paddingRight,
                    android.R.attr.paddingTop,
                    android.R.attr.paddingBottom, android.R.attr.minWidth, android.R.attr.minHeight
            });
            // Indices 0 to 5 follow the order of the attribute array above, so reordering one
            // requires reordering the other.
            paddingLeft = arr.getDimensionPixelSize(0, -1);
            paddingRight = arr.getDimensionPixelSize(1, -1);
            paddingTop = arr.getDimensionPixelSize(2, 0);
            paddingBottom = arr.getDimensionPixelSize(3, 0);
            minWidth = arr.getDimensionPixelSize(4, -1);
            minHeight = arr.getDimensionPixelSize(5, -1);
            // The array is recycled before the variable is reused for the start/end read below.
            arr.recycle();

            // Set layout parameters to the action bar button style parameters.
            if (minWidth != -1 && minHeight != -1)
                actionBarImage.setLayoutParams(new ViewGroup.LayoutParams(minWidth, minHeight));

            // Set the padding for the view using the layout style.
            if (paddingLeft != 0 || paddingRight != 0 || paddingBottom != 0 || paddingTop != 0) {
                // This is skipped only when all four values are 0, which leaves the layout's own
                // padding in place.
                actionBarImage.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }

            // Get the paddingStart and paddingEnd from the action bar button style.
            int[] attrs = new int[]{android.R.attr.paddingStart, android.R.attr.paddingEnd};
            int paddingStart = 0;
            int paddingEnd = 0;
            // Start and end are read from the same style in a separate lookup, after the
            // left/right padding has already been applied.
            arr = context.obtainStyledAttributes(value.resourceId, attrs);
            paddingStart = arr.getDimensionPixelSize(0, 0);
            paddingEnd = arr.getDimensionPixelSize(1, 0);
            arr.recycle();


            // Apply the paddingStart and paddingEnd to the action bar button.
            if (paddingStart != 0 || paddingTop != 0 || paddingEnd != 0 || paddingBottom != 0) {
                // Relative padding replaces the left/right padding set above. For example, a style
                // with paddingStart 8px and no paddingEnd ends with start 8 and end 0, whatever
                // left and right were. Top and bottom come from the first read.
                actionBarImage.setPaddingRelative(paddingStart, paddingTop, paddingEnd,
                        paddingBottom);
            }
        }

        // Set the action view using the layout defined previously.
        actionMenuItem.setActionView(actionBarImage);
    }

}
