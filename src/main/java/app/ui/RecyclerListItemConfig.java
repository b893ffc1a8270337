/*
 * Mutable holder of display settings for one list row. Type and name are fixed at construction;
 * other fields are set through setters and read back through getters. The constructor starts unset
 * int fields at -1 and object fields at null. applyDefaults switches on a preset of play icon on,
 * context menu off and a visible black switch. Some fields, such as background, icon, position,
 * maxLines and contentDescription, have getters but no setter here, so they keep their constructor
 * values.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class RecyclerListItemConfig
{
    private final ItemLayoutType type;
    private final String name;
    private CharSequence title;
    private CharSequence subtitle;
    private CharSequence tertiaryText;
    private boolean selected;
    private int position;
    private String iconUrl;
    private Drawable icon;
    private int sortOrder;
    private Object tag;
    private boolean checkable;
    private boolean contextMenuEnabled;
    /**
     * showPlayIcon, switchVisible, switchColor and highlighted are not touched by the constructor,
     * so they start at Java's false and 0.
     */
    private boolean showPlayIcon;
    private boolean switchVisible;
    private int switchColor;
    private int textColor;
    private Drawable background;
    private int badgeResId;
    private int menuResId;
    private String contentDescription;
    private boolean highlighted;
    private int maxLines;
    private boolean useDefaults;

    public RecyclerListItemConfig(ItemLayoutType type, String name)
    {
        this.type = type;
        this.name = name;
        title = null;
        subtitle = null;
        tertiaryText = null;
        selected = false;
        position = -1;
        iconUrl = null;
        icon = null;
        badgeResId = -1;
        menuResId = -1;
        contentDescription = null;
        background = null;
        maxLines = -1;
        this.sortOrder = -1;
        tag = null;
        checkable = false;
        // As a color int, -1 equals opaque white (0xFFFFFFFF), so getTextColor cannot tell this
        // starting value from an explicitly set white.
        textColor = -1;
        contextMenuEnabled = false;
        useDefaults = false;
    }

    public void setTextColor(int textColor)
    {
        this.textColor = textColor;
    }

    public void setBadgeResId(int badgeResId)
    {
        this.badgeResId = badgeResId;
    }

    public void setShowPlayIcon(boolean showPlayIcon)
    {
        this.showPlayIcon = showPlayIcon;
    }

    public void setContextMenuEnabled(boolean contextMenuEnabled)
    {
        this.contextMenuEnabled = contextMenuEnabled;
    }

    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
    }

    public void setMenuResId(int menuResId)
    {
        this.menuResId = menuResId;
    }

    public void setIconUrl(String imageUrl)
    {
        this.iconUrl = imageUrl;
    }

    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * Visibility and color are set together; color is a resolved color int, as applyDefaults
     * passes one from ContextCompat.getColor.
     */
    public void setSwitch(boolean visible, int color)
    {
        this.switchVisible = visible;
        this.switchColor = color;
    }

    public void setSubtitle(CharSequence subtitle)
    {
        this.subtitle = subtitle;
    }

    /** The second title line of a tile; shown where the subtitle goes. */
    public void setSecondaryTitle(String secondaryTitle)
    {
        // Writes the same field as setSubtitle, so whichever of the two runs last wins.
        this.subtitle = secondaryTitle;
    }

    public void setTertiaryText(CharSequence tertiaryText)
    {
        this.tertiaryText = tertiaryText;
    }

    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    /**
     * True only after applyDefaults has run; nothing here sets it back to false.
     */
    public boolean isUseDefaults()
    {
        return useDefaults;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public int getBadgeResId()
    {
        return badgeResId;
    }


    public int getMaxLines()
    {
        return maxLines;
    }

    public boolean isShowPlayIcon()
    {
        return showPlayIcon;
    }


    public boolean isCheckable()
    {
        return checkable;
    }


    public Drawable getBackground()
    {
        return background;
    }


    public int getMenuResId()
    {
        return menuResId;
    }


    public String getContentDescription()
    {
        return contentDescription;
    }


    public Drawable getIcon()
    {
        return icon;
    }


    public int getPosition()
    {
        return position;
    }


    public String getIconUrl()
    {
        return iconUrl;
    }


    public String getName()
    {
        return name;
    }


    public int getSortOrder()
    {
        return sortOrder;
    }


    public Object getTag()
    {
        return tag;
    }


    public ItemLayoutType getType()
    {
        return type;
    }


    public CharSequence getSubtitle()
    {
        return subtitle;
    }


    public int getSwitchColor()
    {
        return switchColor;
    }


    public CharSequence getTertiaryText()
    {
        return tertiaryText;
    }


    public CharSequence getTitle()
    {
        return title;
    }


    public boolean isSwitchVisible()
    {
        return switchVisible;
    }


    public boolean isHighlighted()
    {
        return highlighted;
    }


    public boolean isContextMenuEnabled()
    {
        return contextMenuEnabled;
    }

    /**
     * Overwrites earlier setShowPlayIcon, setContextMenuEnabled and setSwitch values, though later
     * setter calls can change them again; the context is used only to resolve the black color.
     */
    public void applyDefaults(Context context)
    {
        useDefaults = true;
        setShowPlayIcon(true);
        setContextMenuEnabled(false);
        setSwitch(true, ContextCompat.getColor(context, android.R.color.black));
    }
}
