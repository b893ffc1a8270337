/*
 * Holds the display and state values for one row of a list. The adapters read its title, subtitle,
 * flags, zone, source, count and attached data to bind rows and, in their diff callbacks, to
 * decide whether two rows match. The type is fixed at construction and becomes the row's view
 * type, while every other field is set through plain setters afterwards. Many numeric fields start
 * at sentinel values rather than zero, so readers can tell unset values from real settings.
 */
package app.listitems;

import android.graphics.drawable.Drawable;

import com.solrovia.garrabex.sdk.controller.SessionType;

public class ListItem {

    private CharSequence title;
    private String subtitle;
    private int count;
    private Drawable icon;
    private Drawable secondaryIcon;
    private Drawable overlayIcon;

    private boolean active;
    private ConnectionState state;
    private boolean selected;
    private boolean editable;
    private boolean enabled;
    private boolean disabled;
    private boolean hidden;
    private boolean visible;
    private boolean muted;
    private boolean interactive;
    private boolean highlighted;
    private boolean locked;

    private int delay;
    private int mode;
    private int padding;
    private int level;
    private int sortOrder;
    private int position;

    private String key;
    private String label;
    private Zone zone;
    /**
     * The diff callbacks in this package cast this value to DeviceGroup, so rows shown by those
     * adapters should hold a DeviceGroup or null here.
     */
    private Object data;
    private SessionType source;
    private int volume;

    /**
     * ItemAdapter takes this value's ordinal as the view type without a null check, so every row
     * needs a non-null type.
     */
    private final ItemType type;
    private int priority;
    private int step;
    private int offset;
    private int marker;
    private int unit;
    private int channel;

    /**
     * Rows start in INVALID, and SpeakerItemAdapter compares this value by identity when deciding
     * whether a row needs rebinding.
     */
    public enum ConnectionState {NONE, PRIMARY_DEVICE, LINKED_DEVICE, PROGRESS, IN_USE, INVALID};

    /**
     * Fields not assigned here keep Java defaults: active and enabled are false, data and key are
     * null, and position is 0.
     */
    public ListItem(ItemType type) {
        this.type = type;

        subtitle = null;
        // The title starts null, but SpeakerItemAdapter's diff callback calls
        // getTitle().toString() without a null check, so a title must be set before a row reaches
        // that adapter.
        title = null;
        icon = null;
        secondaryIcon = null;
        label = null;
        // These start at -1 rather than 0, so an unset value can be told apart from a real zero.
        sortOrder = -1;
        count = -1;
        volume = -1;
        level = -1;
        visible = false;
        // These start at the sentinel -666, which differs from both zero and the -1 used above.
        unit = -666;
        channel = -666;
        delay = -666;
        step = -666;
        offset = -666;
        priority = -666;
        marker = -666;
        mode = -666;
        state = ConnectionState.INVALID;
        // Rows start editable and interactive, so a row must opt out of those. The pairs
        // enabled/disabled and visible/hidden are stored independently, and nothing here keeps
        // them consistent.
        editable = true;
        selected = false;
        hidden = false;
        interactive = true;
        padding = 0;
        muted = false;
        // SpeakerItemAdapter calls getZone().equals(...) directly, so the zone should never be set
        // to null.
        zone = Zone.DEFAULT_ZONE;
        overlayIcon = null;
        highlighted = false;
        disabled = false;
        locked = false;
        source = null;
    }

    public CharSequence getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Drawable getSecondaryIcon() {
        return secondaryIcon;
    }

    public Drawable getOverlayIcon() {
        return overlayIcon;
    }

    public Object getData() {
        return data;
    }

    public boolean getSelected() {
        return selected;
    }

    public boolean getEditable() {
        return editable;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getActive() {
        return active;
    }

    public boolean getMuted() {
        return muted;
    }

    public boolean getInteractive() {
        return interactive;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public int getMode() {
        return mode;
    }

    public int getPadding() {
        return padding;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getPosition() {
        return position;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public ItemType getType() {
        return type;
    }

    public boolean getVisible() {
        return visible;
    }

    public int getLevel() {
        return level;
    }

    public boolean getHidden() {
        return hidden;
    }

    public ConnectionState getState() {
        return state;
    }

    public Zone getZone() {
        return zone;
    }

    public SessionType getSource() {
        return source;
    }

    public int getUnit() {
        return unit;
    }

    public int getDelay() {
        return delay;
    }

    public int getStep() {
        return step;
    }

    public int getChannel() {
        return channel;
    }

    public int getOffset() {
        return offset;
    }

    public int getPriority() {
        return priority;
    }

    public int getMarker() {
        return marker;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * VolumeItemAdapter treats count as part of a row's identity, so changing it makes the diff
     * see a removal plus an insertion.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Both diff callbacks treat a null subtitle as changed content, so a row without a subtitle is
     * rebound on every list update.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * SpeakerItemAdapter compares icons by reference, so a new but identical Drawable still counts
     * as changed content.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOverlayIcon(Drawable icon) {
        this.overlayIcon = icon;
    }

    public void setSecondaryIcon(Drawable secondaryIcon) {
        this.secondaryIcon = secondaryIcon;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    /**
     * Starts null; SpeakerItemAdapter compares the old item's source with the new item's.
     */
    public void setSource(SessionType source) {
        this.source = source;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
