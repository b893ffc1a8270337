package com.solrovia.garrabex.widget;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import h7.c_2;

/**
 * Converts an {@link SVG} into an {@link PictureDrawable}.
 */
class SvgDrawableTranscoder implements c_2 {
    @Override
    public String a() {
        return "";
    }
    @Override
    public t6.k_2 b(t6.k_2 toTranscode) {
        SVG svg = (SVG) toTranscode.get();
        // The SVG is drawn once into a Picture, and the drawable replays those recorded commands
        // on every draw.
        Picture picture = svg.renderToPicture();
        PictureDrawable drawable = new PictureDrawable(picture);
        return new b7.c_2(drawable);
    }
}
