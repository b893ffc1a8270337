package com.solrovia.garrabex;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Display helpers for names and styled text shown by the music screens.
 */
public final class Utilities {

    private static final Utilities instance = new Utilities();

    private Utilities() {
    }

    public static Utilities getInstance() {
        return instance;
    }

    /**
     * A media server's name as shown: without surrounding blanks and with runs of blanks inside
     * it made one space. A null name shows as "".
     */
    public String formatDeviceName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }

    /** The text in the given colour over its whole length. */
    public static CharSequence colorize(int color, CharSequence text) {
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new ForegroundColorSpan(color), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }
}
