package com.solrovia.garrabex.sdk.tunein.models;

import kotlin.text.StringsKt;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An Item Model which is used to store relevant information about a TuneIn Item.
 */
@SuppressWarnings("unused")
public final class Item implements Serializable {

    /** Number of children in the item. **/
    private int mChildCount;

    /** The ID of the item. **/
    private String mGuideId;

    /** The type of the item. **/
    private String mType;

    /** The Container Type of the item. **/
    private String mContainerType;

    /** The title of the item. **/
    private String mTitle;

    /** The presentation model for the item. **/
    private Presentation mPresentation;

    /** The image URL associated with the item. **/
    private String mImageUrl;

    /** The Context of the item. **/
    private Context mContext;

    /** The pivots of the item. **/
    private Pivots mPivots;

    /** The Container navigation data of the item. **/
    private ContainerNavigation mContainerNavigation;

    /** The child items of this item. **/
    private Child[] mChilds = new Child[0];

    /** The properties of the item. **/
    private Properties mProperties;

    /** The behaviors of the item. **/
    private Behaviors mBehavior;

    /** The actions of the item. **/
    private Actions mAction;

    /** The index of the item. **/
    private int mIndex;

    /** Whether the title of the item is visible. **/
    private boolean mbIsTitleVisible;

    /** Whether the subtitle of the item is visible. **/
    private boolean mbIsSubtitleVisible;

    /** Whether the description of the item is visible. **/
    private boolean mbIsDescriptionVisible;

    /** The accessibility title for the item. **/
    private String mAccessibilityTitle;

    /**
     * Returns the accessibility title of the Item.
     *
     * @return The accessibility title of the item.
     */
    public final String getAccessibilityTitle() {
        return mAccessibilityTitle;
    }

    /**
     * Returns the actions of the Item.
     *
     * @return The actions of the item.
     */
    public final Actions getActions() {
        return mAction;
    }

    /**
     * Returns the behaviors of the Item.
     *
     * @return The behaviors of the item.
     */
    public final Behaviors getBehaviors() {
        return mBehavior;
    }

    /**
     * Returns the child count of the Item.
     *
     * @return The child count of the item.
     */
    public final int getChildCount() {
        return mChildCount;
    }

    /**
     * Returns the children of the Item.
     *
     * @return The children of the item.
     */
    public final Child[] getChilds() {
        // Returns the held array itself, so changes made through it show up in this item. It
        // starts as an empty array, not null, until setChilds replaces it.
        return mChilds;
    }

    /**
     * Returns the container navigation data of the Item.
     *
     * @return The container navigation data of the item.
     */
    public final ContainerNavigation getContainerNavigation() {
        return mContainerNavigation;
    }

    /**
     * Returns the container type of the Item.
     *
     * @return The container type of the item.
     */
    public final String getContainerType() {
        return mContainerType;
    }

    /**
     * Returns the context of the Item.
     *
     * @return The context of the item.
     */
    public final Context getContext() {
        return mContext;
    }

    /**
     * Returns the guide ID of the Item.
     *
     * @return The guide ID of the item.
     */
    public final String getGuideId() {
        return mGuideId;
    }

    /**
     * Returns the image URL of the Item.
     *
     * @return The image URL of the item.
     */
    public final String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Returns the index of the Item.
     *
     * @return The index of the item.
     */
    public final int getIndex() {
        return mIndex;
    }

    /**
     * Returns the title that should be displayed for the Item. This will return the
     * title for the item if the title should be visible, otherwise it will return the
     * item's accessibility title. If the accessibility title is blank, then an empty
     * string will be returned.
     *
     * @return The title that should be displayed for the item.
     */
    public final String getItemTitle() {
        // Picks the text to show: the title if its flag is set and it has text, else the
        // accessibility title, else "". For example, a hidden title with accessibility title
        // "Jazz" gives "Jazz". This never returns null.
        final String itemTitle;
        // The null check comes before isBlank, so isBlank is never handed a null title. A visible
        // but blank title falls through to the accessibility title.
        if (mbIsTitleVisible && (mTitle != null && !StringsKt.isBlank(mTitle))) {
            itemTitle = mTitle;
        } else if (mAccessibilityTitle != null && !StringsKt.isBlank(mAccessibilityTitle)) {
            itemTitle = mAccessibilityTitle;
        } else {
            itemTitle = "";
        }
        return itemTitle;
    }

    /**
     * Returns the pivots of the Item.
     *
     * @return The pivots of the item.
     */
    public final Pivots getPivots() {
        return mPivots;
    }

    /**
     * Returns the presentation of the Item.
     *
     * @return The presentation of the item.
     */
    public final Presentation getPresentation() {
        return mPresentation;
    }

    /**
     * Returns the properties of the Item.
     *
     * @return The properties of the item.
     */
    public final Properties getProperties() {
        return mProperties;
    }

    /**
     * Returns the title of the Item.
     *
     * @return The title of the item.
     */
    public final String getTitle() {
        return mTitle;
    }

    /**
     * Returns the type of the Item.
     *
     * @return The type of the item.
     */
    public final String getType() {
        return mType;
    }

    /**
     * Sets the accessibility title of the Item.
     *
     * @param accessibilityTitle The Item's accessibility title.
     */
    public final void setAccessibilityTitle(final String accessibilityTitle) {
        mAccessibilityTitle = accessibilityTitle;
    }

    /**
     * Sets the actions of the Item.
     *
     * @param action The item's actions.
     */
    public final void setActions(final Actions action) {
        mAction = action;
    }

    /**
     * Sets the behaviors of the Item.
     *
     * @param behaviors The item's behaviors.
     */
    public final void setBehaviors(final Behaviors behaviors) {
        mBehavior = behaviors;
    }

    /**
     * Sets the child count of the Item.
     *
     * @param childCount The item's child count.
     */
    public final void setChildCount(final int childCount) {
        // Kept apart from the children array and never checked against its length.
        mChildCount = childCount;
    }

    /**
     * Sets the children of the Item.
     *
     * @param childs The item's children.
     */
    public final void setChilds(final Child[] childs) {
        // Stored as given. Passing null replaces the empty default, and getChilds then returns
        // null.
        mChilds = childs;
    }

    /**
     * Sets the container navigation data of the Item.
     *
     * @param containerNavigation The container navigation data of the item.
     */
    public final void setContainerNavigation(final ContainerNavigation containerNavigation) {
        mContainerNavigation = containerNavigation;
    }

    /**
     * Sets the container type of the Item.
     *
     * @param containerType The item's container type.
     */
    public final void setContainerType(final String containerType) {
        mContainerType = containerType;
    }

    /**
     * Sets the context of the Item.
     *
     * @param context The item's context.
     */
    public final void setContext(final Context context) {
        mContext = context;
    }

    /**
     * Sets the guide ID of the Item.
     *
     * @param guideId The item's guide ID.
     */
    public final void setGuideId(final String guideId) {
        mGuideId = guideId;
    }

    /**
     * Sets the image URL of the Item.
     *
     * @param imageUrl The item's image URL.
     */
    public final void setImageUrl(final String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * Sets the index of the Item.
     *
     * @param index The item's index.
     */
    public final void setIndex(final int index) {
        mIndex = index;
    }

    /**
     * Sets whether the description of the Item is visible.
     *
     * @param isDescriptionVisible The item's is description visible status.
     */
    public final void setIsDescriptionVisible(final boolean isDescriptionVisible) {
        mbIsDescriptionVisible = isDescriptionVisible;
    }

    /**
     * Sets whether the subtitle of the Item is visible.
     *
     * @param isSubtitleVisible The item's is subtitle visible status.
     */
    public final void setIsSubtitleVisible(final boolean isSubtitleVisible) {
        mbIsSubtitleVisible = isSubtitleVisible;
    }

    /**
     * Sets whether the title of the Item is visible.
     *
     * @param isTitleVisible The item's is title visible status.
     */
    public final void setIsTitleVisible(final boolean isTitleVisible) {
        // In this class only the title flag changes behaviour, through getItemTitle. The subtitle
        // and description flags are only stored.
        mbIsTitleVisible = isTitleVisible;
    }

    /**
     * Sets the pivots of the Item.
     *
     * @param pivot The item's pivots.
     */
    public final void setPivots(final Pivots pivot) {
        mPivots = pivot;
    }

    /**
     * Sets the presentation of the Item.
     *
     * @param presentation The item's presentation.
     */
    public final void setPresentation(final Presentation presentation) {
        mPresentation = presentation;
    }

    /**
     * Sets the properties of the Item.
     *
     * @param properties The properties of the item.
     */
    public final void setProperties(final Properties properties) {
        mProperties = properties;
    }

    /**
     * Sets the title of the Item.
     *
     * @param title The item's title.
     */
    public final void setTitle(final String title) {
        mTitle = title;
    }

    /**
     * Sets the type of the Item.
     *
     * @param type The item's type.
     */
    public final void setType(final String type) {
        mType = type;
    }

    @Override
    public final String toString() {
        // Lists only some fields. Context, properties, behaviors, actions, index, image URL, the
        // visibility flags and the accessibility title are left out. A null children array prints
        // as "null".
        return "Item{"
                + "mChildCount=" + mChildCount
                + ", mGuideId=" + mGuideId
                + ", mType=" + mType
                + ", mContainerType=" + mContainerType
                + ", mTitle=" + mTitle
                + ", mPresentation=" + mPresentation
                + ", mPivots=" + mPivots
                + ", mContainerNavigation=" + mContainerNavigation
                + ", mChilds=" + Arrays.toString(mChilds)
                + '}';
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final ItemCompanion Companion = new ItemCompanion();
    private static final long mSerialVersionUID = 3060267445920231639L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class ItemCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private ItemCompanion() {
        }
    }
}
