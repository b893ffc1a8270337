package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Donate reponse data structure.
 */
public final class Donate implements Serializable {

    private static final long mSerialVersionUID = -675369101000404287L;

    private boolean mbIsCanDonate;
    private String mText;
    /**
     * Text and URL are independent of the flag; they may be set while donating is off.
     */
    private String mUrl;

    /**
     * Defaults to false; it is set through setCanDonate, whose name differs from this getter.
     */
    public boolean getIsCanDonate() {
        return mbIsCanDonate;
    }

    /**
     * Gets the text of the Donate container.
     *
     * @return Text of the Donate container.
     */
    public String getText() {
        return mText;
    }

    /**
     * Gets the url of the Donate container.
     *
     * @return Url of the Donate container.
     */
    public String getUrl() {
        return mUrl;
    }

    public void setCanDonate(final boolean bCanDonate) {
        mbIsCanDonate = bCanDonate;
    }

    public void setText(final String text) {
        mText = text;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        return "Donate{" +
                "mbCanDonate=" + mbIsCanDonate +
                ", mText='" + mText + '\'' +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }

    /**
     * Shared instance with no state; the marker argument is ignored.
     */
    public static final DonateCompanion Companion = new DonateCompanion(null);

    public static final class DonateCompanion {
        private DonateCompanion() {
        }

        public DonateCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
