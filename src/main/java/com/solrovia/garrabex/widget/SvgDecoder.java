/*
 * Glide resource decoder that parses an SVG document from an InputStream with AndroidSVG and wraps
 * the parsed SVG in a SimpleResource.
 */
package com.solrovia.garrabex.widget;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an InputStream into a SVG {@link SVG}.
 */
class SvgDecoder implements ResourceDecoder {
    /**
     * Accepts every source, yet decode casts the source to InputStream without checking it.
     */
    @Override
    public boolean handles(Object source, Options options) {
        return true;
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        return decodeStream((InputStream) source, width, height);
    }

    /**
     * The requested width and height are not used, so the SVG keeps its own dimensions. A parse
     * failure is rethrown as an IOException, which Glide treats as a failed load.
     */
    public Resource decodeStream(InputStream source, int width, int height) throws IOException {
        SVG svg;
        try {
            svg = SVG.getFromInputStream(source);
        } catch (SVGParseException ex) {
            throw new IOException("Cannot load SVG from stream", ex);
        }

        return new SimpleResource(svg);
    }
}
