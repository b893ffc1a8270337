/*
 * Immutable holder for one menu entry: a title resource id, an icon resource id, a label and a
 * description. The constructor sets all four and the getters only read them, returning the strings
 * exactly as they were passed.
 */
package app.dialog;

/**
 * Menu item info abstraction class
 */
public final class MenuItemInfo {
    private final int titleResId;
    private final int iconResId;
    private final String label;
    private final String description;

    public MenuItemInfo(int titleResId, int iconResId, String label, String description) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.label = label;
        this.description = description;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public int getIconResId() {
        return iconResId;
    }
}
