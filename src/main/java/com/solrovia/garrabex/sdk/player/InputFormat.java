/*
 * Binds each input format to a fixed numeric code, and lets package code turn a code back into its
 * constant through a map built once when the enum class is initialised.
 */
package com.solrovia.garrabex.sdk.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum representation of the input formats, each bound to a numeric code.
 *
 */
public enum InputFormat {
    /**
     * Codes are unique but not in numeric order: RTMP is 10015 and comes before M4A_ALAC at 10012,
     * and 10011 has no constant.
     */
    INPUT_FORMAT_NOT_SUPPORTED(-1),
    INPUT_FORMAT_UNKNOWN(0),
    INPUT_FORMAT_MP3(10001),
    INPUT_FORMAT_FLAC(10002),
    INPUT_FORMAT_AAC(10003),
    INPUT_FORMAT_WAV(10004),
    INPUT_FORMAT_M4A(10005),
    INPUT_FORMAT_ASF_WMAV1(10006),
    INPUT_FORMAT_ASF_WMAV2(10007),
    INPUT_FORMAT_ASF_WMAV3(10008),
    INPUT_FORMAT_HLS_SXM(10009),
    INPUT_FORMAT_APPSRC(10010),
    INPUT_FORMAT_RTMP(10015),
    INPUT_FORMAT_M4A_ALAC(10012),
    INPUT_FORMAT_HLS(10013),   // Support for HTTP Live Stream (HLS).
    INPUT_FORMAT_PCM(10014),
    INPUT_FORMAT_AIFF(10016),
    INPUT_FORMAT_DASH(10017),
    INPUT_FORMAT_HIGH_RESOLUTION_AAC(10018),
    // Errors loading type.
    INPUT_FORMAT_CHECKTYPE_FORBIDDEN_URL(10097),
    INPUT_FORMAT_CHECKTYPE_TIMEOUT(10098),
    INPUT_FORMAT_ENCRYPTED(10099)

    ;

    private int _code;

    /**
     * Filled by the static block below with one entry per constant, keyed by its code; the map is
     * a raw type, so fromCode must cast what it gets back.
     */
    private static final Map formatsByCode = new HashMap<Integer, InputFormat>();
    static {
        for (InputFormat inputFormat : InputFormat.values()) {
            formatsByCode.put(inputFormat.getCode(), inputFormat);
        }
    }

    InputFormat(int code) {
        _code = code;
    }
    
    /**
     * Looks the code up in the map: fromCode(10013) returns INPUT_FORMAT_HLS, while an unmapped
     * code such as 10011 throws IllegalArgumentException rather than returning
     * INPUT_FORMAT_UNKNOWN.
     */
    protected static InputFormat fromCode(int code) {
        InputFormat inputFormat = (InputFormat) formatsByCode.get(code);
        if(inputFormat != null) {
          return inputFormat;
        }
        throw new IllegalArgumentException("Unknown enum value : " + code);
    }

    int getCode() {
        return _code;
    }
}
