package com.solrovia.garrabex.widget;

import b7.c_2;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an InputStream into a SVG {@link SVG}.
 */
class SvgDecoder implements r6.e_2 {
    @Override
    public String a() {
        // The class name serves as this decoder's identifier.
        return SvgDecoder.class.getName();
    }

    @Override
    public t6.k_2 b(Object source, int width, int height) throws IOException {
        return decodeStream((InputStream) source, width, height);
    }

    /**
     * A parse error becomes an IOException, so callers handle one exception type. Width and height
     * are ignored.
     */
    public t6.k_2 decodeStream(InputStream source, int width, int height) throws IOException {
        SVG svg;
        try {
            svg = SVG.getFromInputStream(source);
        } catch (SVGParseException ex) {
            throw new IOException("Cannot load SVG from stream", ex);
        }

        return new c_2(svg);
    }
}
