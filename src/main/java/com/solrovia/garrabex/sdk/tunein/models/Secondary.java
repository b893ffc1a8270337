/*
 * Adds a full-screen flag to the fields inherited from Primary; the flag is false until
 * setFullScreen is called.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

public final class Secondary extends Primary implements Serializable {
    private static final long mSerialVersionUID = -6199709748581481817L;
    public static final Companion Companion = new Companion();

    private boolean mbIsFullScreen;

    public final boolean getIsFullScreen() {
        return this.mbIsFullScreen;
    }

    public final void setFullScreen(boolean fullScreenFlag) {
        this.mbIsFullScreen = fullScreenFlag;
    }

    @Override
    public String toString() {
        // Appends the inherited values through Primary's getters, so it prints whatever those
        // getters return, including null.
        return "Secondary{" +
                "mbFullScreen=" + mbIsFullScreen +
                " GuideId = " + getMGuideId() +
                " Image = " + getMImage() +
                " Title = " + getMTitle() +
                " Subtitle = " + getMSubtitle() +
                '}';
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
