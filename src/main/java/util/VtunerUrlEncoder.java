package util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding of the terms sent to the radio directory (UTF-8), and the escaping that makes a
 * URLEncoder result safe inside its query.
 */
public final class VtunerUrlEncoder {

    private VtunerUrlEncoder() {
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An already URLEncoder-encoded term with '+' as %20, '*' as %2A and '%7E' as '~'. */
    public static String escape(String encoded) {
        return encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
