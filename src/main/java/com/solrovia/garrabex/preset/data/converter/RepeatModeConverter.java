/*
 * Maps RepeatMode values to the small integers used for storage, and maps stored integers back to
 * RepeatMode.
 */
package com.solrovia.garrabex.preset.data.converter;

import com.solrovia.garrabex.sdk.controller.RepeatMode;

// Stored values: 0 = off, 1 = repeat one, 2 = repeat all.
public abstract class RepeatModeConverter {
    public static int toInt(RepeatMode repeatMode) {
        // Starts at 2, so REPEAT_ALL simply breaks and keeps it. Any other constant besides
        // REPEAT_ONE falls to 0. A null repeatMode throws NullPointerException at the switch.
        int value = 2;
        switch (repeatMode) {
            case REPEAT_ALL:
                break;
            case REPEAT_ONE:
                value = 1;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    public static RepeatMode fromInt(int value) {
        // Only 1 and 2 are special. Any other stored number, such as 0, 5 or -1, reads back as
        // REPEAT_OFF.
        if (value != 1) {
            if (value != 2) {
                return RepeatMode.REPEAT_OFF;
            }
            return RepeatMode.REPEAT_ALL;
        }
        return RepeatMode.REPEAT_ONE;
    }
}
