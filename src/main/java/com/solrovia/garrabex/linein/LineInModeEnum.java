/*
 * Names the two line-in streaming modes and pairs each with an icon resource id and a description
 * resource id for display.
 */
package com.solrovia.garrabex.linein;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.Source;

public enum LineInModeEnum {
    LINE_IN_MODE_MUSIC (AppResIds.lineInMusicIcon, Source.lineInMusicDescription),
    LINE_IN_MODE_TV_AUDIO (AppResIds.lineInTvAudioIcon, Source.lineInTvAudioDescription);

    private final int mIconResId;
    private final int mDescResId;

    LineInModeEnum(int iconResId, int descResId) {
        mIconResId = iconResId;
        mDescResId = descResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Returns the id passed as descResId, the second constructor argument.
     */
    public int getDesResId() {
        return mDescResId;
    }
}
