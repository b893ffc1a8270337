/*
 * Glide transcoder that turns a decoded SVG into a PictureDrawable by recording the SVG into a
 * Picture.
 */
package com.solrovia.garrabex.widget;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Converts an {@link SVG} into an {@link PictureDrawable}.
 */
class SvgDrawableTranscoder implements ResourceTranscoder {
    public String getId() {
        return "";
    }
    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        SVG svg = (SVG) toTranscode.get();
        // Rendering happens once here. The drawable then replays the recorded Picture each time it
        // draws, without parsing the SVG again.
        Picture picture = svg.renderToPicture();
        PictureDrawable drawable = new PictureDrawable(picture);
        return new SimpleResource(drawable);
    }
}
