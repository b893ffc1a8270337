/*
 * Holds one list row's display settings as mutable fields behind getters and setters, with the
 * row's ListItemType and view type fixed at construction. The constructor seeds unset markers. The
 * colour setters that take a useDefault flag write the -666 marker back, and the useDefault*
 * checks and getBackgroundColor read it. Many members are aliases over one shared field. Several
 * getters derive text from fields named for other things: getImageUrl and getSubtitle1 to
 * getSubtitle3 sort subtitle, imageUrl and thumbUrl by whether they contain "://".
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.SpinnerAdapter;

/**
 * A configuration for a list item.
 */
public class ListItemConfig {

    /**
     * Fixed at construction; getType, getLayoutType and getItemType all return it.
     */
    private final ListItemType type;
    /**
     * The one-argument constructor fills this from type.ordinal(); the two-argument one takes any
     * value.
     */
    private final int viewType;

    private CharSequence title;
    private CharSequence summary;
    private CharSequence description;
    private CharSequence secondaryText;
    private String subtitle;
    private String hint;

    private int textRes;
    private int titleRes;
    private int summaryRes;

    private int iconRes;
    private int loadingIconRes;
    private Drawable icon;
    private String iconUrl;
    private String thumbUrl;
    private String imageUrl;
    private Bitmap image;
    private String previewUrl;
    private String caption;
    private String label;

    private String url;
    private String tag;
    private String key;

    private int layoutRes;
    private Object payload;

    private boolean selected;
    private boolean checkable;

    private boolean clickable;
    private boolean focusable;
    private boolean enabled;

    private boolean hidden;
    /**
     * Starts true, and isLeftButtonEnabled reads it as well as isVisible.
     */
    private boolean visible = true;
    private boolean highlighted;
    private boolean labelVisible;
    private int highlightColor;
    private int labelColor;
    private boolean loading;

    private boolean sticky;
    private boolean expanded;
    private boolean dirty;

    /**
     * -1 here and in minLines means no line limit has been set.
     */
    private int maxLines = -1;
    private int minLines = -1;
    /**
     * The constructor sets 100, and getSeekBarMax returns this same field.
     */
    private int maxWidth;
    private int minWidth;

    /**
     * Starts at -1 until setPosition is called.
     */
    private int position = -1;
    private int groupId;
    private int spanSize;
    private int index;

    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;
    /**
     * Starts true, and isRightButtonEnabled reads it as well as isShowDivider.
     */
    private boolean showDivider = true;

    private int badgeCount;

    private SpinnerAdapter adapter;
    /**
     * Shared by the spinner selection, getSeekBarValue, getProgress and isLowerBound.
     */
    private int selectedIndex;
    private int defaultSelection;

    /**
     * Example: a type whose ordinal is 3 gets view type 3.
     */
    public ListItemConfig(ListItemType type) {
        this(type, type.ordinal());
    }

    /**
     * Fields not set here keep Java defaults, so enabled and clickable start false: a fresh row
     * reports isDisabled() and isMuted() true until setEnabled(true), setDisabled(false) or
     * setLayoutRes(-333).
     */
    public ListItemConfig(ListItemType type, int viewType) {
        this.type = type;
        this.iconRes = -1;
        this.titleRes = -1;
        this.summaryRes = -1;
        this.spanSize = 0;
        this.textRes = -1;
        this.viewType = viewType;
        this.checkable = true;
        this.index = -1;
        this.sticky = false;
        this.layoutRes = -1;
        this.groupId = -666;
        this.leftMargin = -666;
        this.highlightColor = -666;
        this.labelColor = -666;
        this.rightMargin = -666;
        this.topMargin = -666;
        this.bottomMargin = -666;
        this.badgeCount = -666;
        this.caption = null;
        this.label = null;
        this.maxWidth = 100;
        this.minWidth = -1;
        this.adapter = null;
        this.selectedIndex = -1;
        this.defaultSelection = -1;
        this.expanded = false;
        this.dirty = false;
    }

    public int getBadgeCount() {
        return this.badgeCount;
    }

    public int getLabelColor() {
        return this.labelColor;
    }

    /**
     * The colour is stored even when show is false.
     */
    public void setLabelStyle(boolean show, int color) {
        this.labelColor = color;
        this.labelVisible = show;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isLabelVisible() {
        return this.labelVisible;
    }

    public boolean isLoading() {
        return this.loading;
    }

    /**
     * setProgressBarVisible also writes loading, so the two setters overwrite each other's flag.
     */
    public void setLoadingState(boolean isLoading, int resourceid) {
        this.loading = isLoading;
        this.loadingIconRes = resourceid;
    }

    public boolean isSticky() {
        return this.sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getSpanSize() {
        return this.spanSize;
    }

    public void setSpanSize(int spanSize) {
        this.spanSize = spanSize;
    }

    public int getLeftMargin() {
        return this.leftMargin;
    }

    public int getTopMargin() {
        return this.topMargin;
    }

    public int getRightMargin() {
        return this.rightMargin;
    }

    public int getBottomMargin() {
        return this.bottomMargin;
    }

    public boolean isShowDivider() {
        return this.showDivider;
    }

    public void setLeftMargin(int left) {
        this.leftMargin = left;
    }

    public void setTopMargin(int top) {
        this.topMargin = top;
    }

    public void setRightMargin(int right) {
        this.rightMargin = right;
    }

    public void setBottomMargin(int bottom) {
        this.bottomMargin = bottom;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public int getHighlightColor() {
        return this.highlightColor;
    }

    /**
     * The colour also feeds getBackgroundColor and getSecondaryImageColor, and the flag feeds
     * hasImageBackground.
     */
    public void setHighlight(boolean highlight, int color) {
        this.highlightColor = color;
        this.highlighted = highlight;
    }

    public ListItemType getType() {
        return this.type;
    }

    /**
     * Package-private; it answers from the type's getPlayIcon(), not from the enabled field.
     */
    boolean isTypeEnabled() {
        return this.type.getPlayIcon();
    }

    public int getViewType() {
        return this.viewType;
    }

    public boolean isCheckable() {
        return this.checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFocusable() {
        return this.focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isClickable() {
        return this.clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * Returns the raw subtitle, even one holding "://"; getSubtitle1 filters such values out.
     */
    public CharSequence getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public CharSequence getSecondaryText() {
        return this.secondaryText;
    }

    public void setSecondaryText(CharSequence secondary) {
        this.secondaryText = secondary;
    }

    public int getSummaryRes() {
        return this.summaryRes;
    }

    public void setSummaryRes(int summaryRes) {
        this.summaryRes = summaryRes;
    }

    public CharSequence getSummary() {
        return this.summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
    }

    public CharSequence getDescription() {
        return this.description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTextRes() {
        return this.textRes;
    }

    public void setTextRes(int textRes) {
        this.textRes = textRes;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPreviewUrl() {
        return this.previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /**
     * Trace: an imageUrl containing "://" is returned; otherwise a subtitle containing "://" is
     * returned; if neither holds it, the result is null, even for a non-empty imageUrl.
     */
    public String getImageUrl() {
        return isAddress(imageUrl) ? imageUrl : isAddress(subtitle) ? subtitle : null;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public Bitmap getImage() {
        return this.image;
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    public Object getPayload() {
        return this.payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public int getLayoutRes() {
        return this.layoutRes;
    }

    /**
     * The OR means this call can set enabled but never clears it; a later call with another value
     * leaves the row enabled.
     */
    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        // The counter rows set -333, ItemListAdapter's mark of no progress shown: such a row is enabled and shows its value.
        this.enabled |= layoutRes == -333;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public int getMinLines() {
        return minLines;
    }

    public void setMinLines(int minLines) {
        this.minLines = minLines;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMinWidth() {
        return this.minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public SpinnerAdapter getAdapter() {
        return this.adapter;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getDefaultSelection() {
        return this.defaultSelection;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    // -- Members the list screens and ItemListAdapter use ------------------------------------
    // Colours keep -666 and resources -1 while unset, as ItemListAdapter expects.

    private Object extra;
    private String itemId;
    private String subtitle2;
    private String subtitle3;
    private String subtitle4;
    private String infoText;
    private String buttonText;
    private String disabledMessage;
    /**
     * Starts true, so rows are selectable unless a screen turns it off.
     */
    private boolean selectable = true;
    private boolean clickDisabled;
    private boolean dimmed;
    /**
     * Starts true, so getImageVisibility reports VISIBLE until one of the three show setters
     * clears it.
     */
    private boolean showIcon = true;
    private boolean progressBarVisible;
    private boolean audioCueEnabled;
    /**
     * Starts true, so the info button shows unless hidden.
     */
    private boolean infoButtonVisible = true;
    private boolean subtitlePassword;
    private int imageRes = -1;
    private int defaultImageRes = -1;
    private int secondaryIconRes = -1;
    private int menuRes = -1;
    private int titleColor = -666;
    private int subtitleColor = -666;
    private int infoTextColor = -666;
    private int seekBarColor = -666;
    private int checkBoxColor = -666;
    private int radioButtonColor = -666;

    /**
     * getLayoutType and getItemType both return the same type as getType.
     */
    public ListItemType getLayoutType() {
        return type;
    }

    public ListItemType getItemType() {
        return type;
    }

    /** The object the row stands for; the same value as the payload. */
    public Object getData() {
        return payload;
    }

    public void setData(Object data) {
        this.payload = data;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Writes the title, which getContentDescription also returns.
     */
    public void setText(String text) {
        setTitle(text);
    }

    public CharSequence getContentDescription() {
        return title;
    }

    /**
     * setSubText writes the key, which getSubtitle1 prefers; setSubtext, differing only in case,
     * writes the subtitle.
     */
    public void setSubText(String text) {
        setKey(text);
    }

    public void setSubtext(String text) {
        setSubtitle(text);
    }

    /** The line under the title: the key, else a subtitle that is no image address. */
    public String getSubtitle1() {
        // Trace: key null and subtitle "Kitchen" gives "Kitchen"; key null and a subtitle holding
        // "://" gives null; any non-null key wins, even an empty one.
        return key != null ? key : isAddress(subtitle) ? null : subtitle;
    }

    /** Screens put a row's image address in the subtitle, and a row's second and third lines in
     *  the image and thumb fields; text never holds "://". */
    private static boolean isAddress(String text) {
        return text != null && text.contains("://");
    }

    /**
     * setSecondSubtext and setSecondSubtitle both write subtitle2.
     */
    public void setSecondSubtext(String text) {
        this.subtitle2 = text;
    }

    public void setSecondSubtitle(String text) {
        this.subtitle2 = text;
    }

    /** A row without art sets an empty image address, which is no second line. */
    public String getSubtitle2() {
        // Trace with subtitle2 null: imageUrl "Album" gives "Album", while "", null or a value
        // holding "://" gives null.
        return subtitle2 != null ? subtitle2 : isAddress(imageUrl) || "".equals(imageUrl) ? null : imageUrl;
    }

    public void setThirdSubtext(String text) {
        this.subtitle3 = text;
    }

    public String getSubtitle3() {
        // Unlike getSubtitle2, an empty thumbUrl is returned as "" rather than null.
        return subtitle3 != null ? subtitle3 : isAddress(thumbUrl) ? null : thumbUrl;
    }

    public void setFourthSubtext(String text) {
        this.subtitle4 = text;
    }

    public String getSubtitle4() {
        return subtitle4;
    }

    /** An empty subtitle hides its line. */
    public boolean hidesEmptySubtitle() {
        // True when getSubtitle1 yields null or "", for example when the only subtitle is an image
        // address.
        return getSubtitle1() == null || getSubtitle1().length() == 0;
    }

    /** A subtitle shown masked, as a stored Wi-Fi password is. */
    public boolean isSubtitlePassword() {
        return subtitlePassword;
    }

    public void setSubtitlePassword(boolean password) {
        this.subtitlePassword = password;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public boolean useDefaultInfoColor() {
        return infoTextColor == -666;
    }

    public int getInfoTextColor() {
        return infoTextColor;
    }

    /** A header's text: its description, else its action text (a header row's "Edit"). */
    public CharSequence getHeaderText() {
        return description != null ? description : buttonText;
    }

    public String getIconText() {
        return caption;
    }

    /** A counter row's value, as its screen writes it in the description. */
    public CharSequence getCounterText() {
        return description;
    }

    /** A count row's number, as its screen writes it in the secondary text (setBadgeCount takes colours). */
    public String getCountText() {
        return secondaryText == null ? null : secondaryText.toString();
    }

    public void setActionText(String text) {
        this.buttonText = text;
    }

    public String getButtonText() {
        // Falls back to the label when no action text was set through setActionText.
        return buttonText != null ? buttonText : label;
    }

    /** A seek row's end labels, as its screen writes them in the url and preview url. */
    public String getLeftButtonText() {
        return url;
    }

    public String getRightButtonText() {
        return previewUrl;
    }

    /** The step-down button of an increment/decrement row: the screens set it with setVisible. */
    public boolean isLeftButtonEnabled() {
        // setClickDisabled(true) turns off both step buttons, whatever visible or showDivider
        // hold.
        return visible && !clickDisabled;
    }

    /** The step-up button of an increment/decrement row: the screens set it with setShowDivider. */
    public boolean isRightButtonEnabled() {
        return showDivider && !clickDisabled;
    }

    /**
     * Reads the same field as isSelected, so setChecked and setSelected share one state.
     */
    public boolean isChecked() {
        return selected;
    }

    public void setChecked(boolean checked) {
        this.selected = checked;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Also read by isLeftButtonEnabled and isRightButtonEnabled.
     */
    public void setClickDisabled(boolean clickDisabled) {
        this.clickDisabled = clickDisabled;
    }

    public boolean isClickDisabled() {
        return clickDisabled;
    }

    /**
     * isDisabled and isMuted both read !enabled, and setDisabled writes the inverse, so all of
     * them share the enabled flag.
     */
    public boolean isDisabled() {
        return !enabled;
    }

    public void setDisabled(boolean disabled) {
        this.enabled = !disabled;
    }

    public String getDisabledMessage() {
        return disabledMessage;
    }

    public void setDisabledMessage(String message) {
        this.disabledMessage = message;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    /**
     * Writes the same field as setDimmed; isActionDimmed and isTitleFaded read it back.
     */
    public void setGreyedOut(boolean greyedOut) {
        this.dimmed = greyedOut;
    }

    public boolean isActionDimmed() {
        return dimmed;
    }

    public boolean isTitleFaded() {
        return dimmed;
    }

    /** The title colour: {@code useDefault} keeps the theme's colour. */
    public void setTitleColor(boolean useDefault, int color) {
        // Example: setTitleColor(true, 0xFF0000) stores -666 and discards the colour;
        // setTitleColor(false, 0xFF0000) stores 0xFF0000.
        this.titleColor = useDefault ? -666 : color;
    }

    public void setKeyColor(boolean useDefault, int color) {
        setTitleColor(useDefault, color);
    }

    public void setTextColor(boolean useDefault, int color) {
        setTitleColor(useDefault, color);
    }

    /**
     * Stores the value as given, with no useDefault flag; passing -666 here equals asking for the
     * default.
     */
    public void setTextColor(int color) {
        this.titleColor = color;
    }

    public int getTitleTextColor() {
        return titleColor;
    }

    public void setSubtitleColor(boolean useDefault, int color) {
        this.subtitleColor = useDefault ? -666 : color;
    }

    public void setSubTextStyle(boolean useDefault, int color) {
        setSubtitleColor(useDefault, color);
    }

    public boolean useDefaultSubtitleColor() {
        return subtitleColor == -666;
    }

    /**
     * Returns -666 while unset, so callers check useDefaultSubtitleColor before applying it.
     */
    public int getSubtitle1TextColor() {
        return subtitleColor;
    }

    /**
     * Writes seekBarColor, the field getSeekBarColor returns.
     */
    public void setProgressTint(boolean useDefault, int color) {
        this.seekBarColor = useDefault ? -666 : color;
    }

    public int getSeekBarColor() {
        return seekBarColor;
    }

    public int getCheckBoxColor() {
        return checkBoxColor;
    }

    public void setCheckBoxColor(int color) {
        this.checkBoxColor = color;
    }

    public int getRadioButtonColor() {
        return radioButtonColor;
    }

    public void setRadioButtonColor(int color) {
        this.radioButtonColor = color;
    }

    public int getBackgroundColor() {
        // Example: never highlighted gives 0, a fully transparent ARGB colour; setHighlight(false,
        // 0xFF00FF00) still returns 0xFF00FF00, because the flag is ignored here.
        return highlightColor == -666 ? 0 : highlightColor;
    }

    public int getSecondaryImageColor() {
        return highlightColor == -666 ? 0 : highlightColor;
    }

    /** The row's context menu (the screens' "trailing icon" resource). */
    public void setIconResId(int resId) {
        // iconRes is left untouched; setIconResource is the setter that writes it.
        setContextMenuResId(resId);
    }

    public void setIconResource(int resId) {
        setIconRes(resId);
    }

    /** The trailing icon, set through setTextRes. */
    public int getIconResource() {
        return getTextRes();
    }

    public void setArtResId(int resId) {
        this.imageRes = resId;
    }

    public void setArtRes(int resId) {
        this.imageRes = resId;
    }

    public int getImageResource() {
        // Trace: art set to 5 gives 5; art still -1 with iconRes 7 gives 7; both unset gives -1.
        return imageRes != -1 ? imageRes : iconRes;
    }

    /**
     * Writes imageUrl, which getSubtitle2 also reads; a value holding "://" stays out of the
     * second line.
     */
    public void setArtUrl(String url) {
        setImageUrl(url);
    }

    public void setDefaultArtResId(int resId) {
        this.defaultImageRes = resId;
    }

    public int getDefaultImageResource() {
        return defaultImageRes;
    }

    public Drawable getImageDrawable() {
        return icon;
    }

    public boolean hasImageBackground() {
        return highlighted;
    }

    public void setShowIcon(boolean show) {
        this.showIcon = show;
    }

    public void setIconVisible(boolean visible) {
        this.showIcon = visible;
    }

    public void setImageViewVisible(boolean visible) {
        this.showIcon = visible;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden image takes no room in the row.
     */
    public int getImageVisibility() {
        return showIcon ? android.view.View.VISIBLE : android.view.View.GONE;
    }

    public void setSecondaryIconRes(int resId) {
        this.secondaryIconRes = resId;
    }

    public int getTitleIndicatorResource() {
        return secondaryIconRes;
    }

    /**
     * True once setImage receives a non-null bitmap.
     */
    public boolean isSecondaryImageVisible() {
        return image != null;
    }

    public Bitmap getSecondaryImageBitmap() {
        return image;
    }

    public void setContextMenuResId(int resId) {
        this.menuRes = resId;
    }

    public void setContextMenuRes(int resId) {
        this.menuRes = resId;
    }

    public int getMenuResource() {
        return menuRes;
    }

    public int getMenuGravity() {
        return -1;
    }

    /**
     * Shares layoutRes with getLayoutRes, so both report the same value.
     */
    public int getThemeResource() {
        return layoutRes;
    }

    public void setSpinnerAdapter(SpinnerAdapter adapter) {
        setAdapter(adapter);
    }

    public SpinnerAdapter getSpinnerAdapter() {
        return getAdapter();
    }

    public void setSpinnerSelection(int index) {
        setSelectedIndex(index);
    }

    public int getSpinnerSelection() {
        return getSelectedIndex();
    }

    public int getSpinnerPromptId() {
        return textRes;
    }

    public int getSeekBarValue() {
        // Example: selectedIndex 4 with no spinner adapter gives 4; once setAdapter gets a
        // non-null adapter it gives -1.
        return adapter != null ? -1 : selectedIndex;
    }

    public int getSeekBarMax() {
        return maxWidth;
    }

    public int getProgress() {
        // A spinner row's selected index is its selection, not a progress or seek value.
        return adapter != null ? -1 : selectedIndex;
    }

    public boolean isMuted() {
        return !enabled;
    }

    public int getStatus() {
        // Returns groupId, which stays -666 until setGroupId.
        return groupId;
    }

    public boolean isLowerBound() {
        // True at 0 or below, including the -1 that selectedIndex starts with.
        return selectedIndex <= 0;
    }

    public void setProgressBarVisible(boolean visible) {
        // Writing loading too makes isLoading follow the progress bar's visibility.
        this.progressBarVisible = visible;
        this.loading = visible;
    }

    public void setAudioCueEnabled(boolean enabled) {
        this.audioCueEnabled = enabled;
    }

    public boolean isAudioCueEnabled() {
        return audioCueEnabled;
    }

    public void setInfoButtonVisible(boolean visible) {
        this.infoButtonVisible = visible;
    }

    public boolean isInfoButtonVisible() {
        return infoButtonVisible;
    }

    public void setVisibility(boolean visible) {
        setVisible(visible);
    }
}
