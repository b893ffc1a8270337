/*
 * Holds one entry of a browse result as a mutable bean that also extends SongInfo, filled through
 * its setters and read through its getters. Beyond plain field access, three methods derive
 * values: getActionUrl picks a browse or profile URL out of mActions, getChildTitle chooses
 * between the visible title and the accessibility title, and getIsPlayable reads the play action's
 * flag. Each of them walks possibly null nested objects and falls back to an empty string or false
 * rather than throwing, so callers may query a partly filled entry.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import kotlin.text.StringsKt;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Child of the result set for Tunein requests.
 */
public final class Child extends SongInfo implements Serializable {

    private static final long mSerialVersionUID = 839809210229165164L;

    /**
     * Stays null until setActions is called; setActions rejects null, but the field starts null,
     * so the readers below must still handle that case.
     */
    private Actions mActions;
    private String mType;
    private String mContainerType;
    private String mTitle;
    private String mGuideId;
    private String mImage;
    private String mImageKey;
    private String mSubtitle;
    private String mDescription;
    private Presentation mPresentation;
    private Behaviors mBehaviors;
    private Context mContext;
    private Properties mProperties;
    private String mStyle;
    private int mIndex;
    /**
     * Only the title flag is read in this class, by getChildTitle; it starts false, so until
     * setIsTitleVisible(true) is called the title is skipped in favour of the accessibility title.
     */
    private boolean mbIsTitleVisible;
    private boolean mbIsSubtitleVisible;
    private boolean mbIsDescriptionVisible;
    private String mAccessibilityTitle;

    /**
     * Matches type exactly and case-sensitively: "Browse" reads the browse action, "Profile" the
     * profile action, and anything else, such as "browse", returns the empty string. A null type
     * throws from checkNotNullParameter before any lookup.
     */
    public String getActionUrl(String type) {
        Intrinsics.checkNotNullParameter(type, "type");

        String url = "";
        if (Intrinsics.areEqual(type, "Browse")) {
            // A missing link anywhere in actions, browse action or its URL yields "" instead of a
            // NullPointerException.
            url = mActions != null
                    && mActions.getBrowse() != null
                    && mActions.getBrowse().getUrl() != null ? mActions.getBrowse().getUrl() : "";
        } else if (Intrinsics.areEqual(type, "Profile")) {
            url = mActions != null
                    && mActions.getProfile() != null
                    && mActions.getProfile().getUrl() != null ? mActions.getProfile().getUrl() : "";
        }
        return url;
    }

    /**
     * Get an child of its title.
     *
     * @return Child title or empty string.
     */
    public String getChildTitle() {
        // isBlank also treats whitespace-only text as empty, so a visible title of "  " with
        // accessibility title "News" returns "News"; if both checks fail the result is "", never
        // null.
        if (mbIsTitleVisible && mTitle != null && !StringsKt.isBlank(mTitle)) {
            return mTitle;
        } else if (mAccessibilityTitle != null && !StringsKt.isBlank(mAccessibilityTitle)) {
            return mAccessibilityTitle;
        }
        return "";
    }

    public Actions getActions() {
        return mActions;
    }

    public Behaviors getBehaviors() {
        return mBehaviors;
    }

    public String getAccessibilityTitle() {
        return mAccessibilityTitle;
    }

    public String getContainerType() {
        return mContainerType;
    }

    public Context getContext() {
        return mContext;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public String getImage() {
        return mImage;
    }

    public String getImageKey() {
        return mImageKey;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean getIsPlayable() {
        // Short-circuits on a missing actions or play object, so an entry without play data counts
        // as not playable.
        return mActions != null && mActions.getPlay() != null && mActions.getPlay().getCanPlay();
    }

    public Presentation getPresentation() {
        return mPresentation;
    }

    public Properties getProperties() {
        return mProperties;
    }

    public String getStyle() {
        return mStyle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public void setAccessibilityTitle(String accessibilityTitle) {
        mAccessibilityTitle = accessibilityTitle;
    }

    public void setActions(Actions actions) {
        // Throws NullPointerException for a null argument; setBehaviors, setDescription and
        // setProperties do the same, while the other setters store null as given.
        Intrinsics.checkNotNullParameter(actions, "actions");
        mActions = actions;
    }

    public void setBehaviors(Behaviors behaviors) {
        Intrinsics.checkNotNullParameter(behaviors, "behaviors");
        mBehaviors = behaviors;
    }

    public void setContainerType(String containerType) {
        mContainerType = containerType;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setDescription(String description) {
        Intrinsics.checkNotNullParameter(description, "description");
        mDescription = description;
    }

    public void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public void setImageKey(String imageKey) {
        mImageKey = imageKey;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setIsDescriptionVisible(boolean bIsDescriptionVisible) {
        mbIsDescriptionVisible = bIsDescriptionVisible;
    }

    public void setIsSubtitleVisible(boolean bIsSubtitleVisible) {
        mbIsSubtitleVisible = bIsSubtitleVisible;
    }

    public void setIsTitleVisible(boolean bIsTitleVisible) {
        mbIsTitleVisible = bIsTitleVisible;
    }

    public void setPresentation(Presentation presentation) {
        mPresentation = presentation;
    }

    public void setProperties(Properties properties) {
        Intrinsics.checkNotNullParameter(properties, "properties");
        mProperties = properties;
    }

    public void setStyle(String style) {
        mStyle = style;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        // Lists only part of the state: style, index, the visibility flags and the accessibility
        // title are left out.
        return "Child{" +
                "mActions=" + mActions +
                ", mType='" + mType + '\'' +
                ", mContainerType='" + mContainerType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mGuideId='" + mGuideId + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mImageKey='" + mImageKey + '\'' +
                ", mSubtitle='" + mSubtitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mPresentation=" + mPresentation +
                ", mBehaviors=" + mBehaviors +
                ", mContext=" + mContext +
                ", mProperties=" + mProperties +
                '}';
    }

    /**
     * The companion holds no state; its public constructor ignores the marker argument and only
     * delegates to the private one.
     */
    public static final ChildCompanion Companion = new ChildCompanion(null);

    public static final class ChildCompanion {
        private ChildCompanion() {
        }

        public ChildCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
