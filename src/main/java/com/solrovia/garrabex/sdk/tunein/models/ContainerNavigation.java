package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Container navigation of the result set for Tunein requests.
 */
public final class ContainerNavigation implements Serializable {

    private static final long mSerialVersionUID = 2135893113678648151L;

    /**
     * All four fields start null. Nothing here ties mUrl to mType, so callers decide how to follow
     * the navigation.
     */
    private Context mContext;
    private String mTitle;
    private String mType;
    private String mUrl;

    /**
     * Gets the Context for the current ContainerNavigation.
     *
     * @return Context for the current ContainerNavigation.
     */
    public Context getContext() {
        // May be null; this is the same Context type that Child holds.
        return mContext;
    }

    /**
     * Gets the title for the current ContainerNavigation.
     *
     * @return Title for the current ContainerNavigation.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Gets the type for the current ContainerNavigation.
     *
     * @return Type for the current ContainerNavigation.
     */
    public String getType() {
        return mType;
    }

    /**
     * Gets the url for the current ContainerNavigation.
     *
     * @return Url for the current ContainerNavigation.
     */
    public String getUrl() {
        // May be null; callers that build a request from it need their own check.
        return mUrl;
    }

    public void setContext(final Context context) {
        mContext = context;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public void setType(final String type) {
        mType = type;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        return "ContainerNavigation{" +
                "mContext=" + mContext +
                ", mType='" + mType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }

    /**
     * Shared instance with no state; the marker argument is ignored by the public constructor.
     */
    public static final ContainerNavigationCompanion Companion = new ContainerNavigationCompanion(null);

    public static final class ContainerNavigationCompanion {
        private ContainerNavigationCompanion() {
        }

        public ContainerNavigationCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
