package com.solrovia.garrabex.speaker;

import android.graphics.drawable.Drawable;

public abstract class ZoneDrawableHelper {

    /**
     * Provides no default drawable.
     * @return always null
     */
    public static Drawable getDefaultDrawable(NowPlayingView.NowPlayingCallbacks callbacks) {
            // Ignores callbacks; callers always receive null.
            return null;
    }
}
