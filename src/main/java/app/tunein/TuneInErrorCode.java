/*
 * Maps integer status codes to named constants, and maps a number back to its constant. Each
 * constant stores its own code, and a static block indexes every constant by that code in a shared
 * map. The companion's fromCode looks a number up in that map and falls back to the unknown-error
 * constant when the number is missing.
 */
package app.tunein;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum TuneInErrorCode {
    OPERATION_TIMED_OUT(28),
    SSL_ERROR(35),
    GARRABEX_VELTABEX_DATABASE_OPEARATION_FAILED(100),
    GARRABEX_TUNEIN_REQ_ERROR_OK(200),
    GARRABEX_TUNEIN_REQ_ERROR_BAD_REQ(400),
    GARRABEX_TUNEIN_REQ_ERROR_UNAUTH(401),
    GARRABEX_TUNEIN_REQ_ERROR_FAILED(402),
    GARRABEX_TUNEIN_REQ_ERROR_NOT_FIND(404),
    GARRABEX_TUNEIN_REQ_ERROR_SERV_ERR(500),
    GARRABEX_RESULTANT_OBJECT_NULL(-102),
    GARRABEX_RESULTANT_STRING_NULL(-101),
    GARRABEX_TUNEIN_CLASS_NOT_FOUND(-100),
    GARRABEX_TUNEIN_DATA_NULL_FOUND(-99),
    GARRABEX_TUNEIN_INVALID_REQUEST(-98),
    GARRABEX_TUNEIN_JSON_ERROR(-97),
    GARRABEX_TUNEIN_RESPONSE_ERROR(-96),
    GARRABEX_TUNEIN_OUTOF_MEMORY(-95),
    GARRABEX_TUNEIN_INVALID_PARAMS(-94),
    GARRABEX_TUNEIN_RESULTANT_STRING_NULL(-93),
    GARRABEX_TUNEIN_RESULTANT_OBJECT_NULL(-92),
    GARRABEX_TUNEIN_CHECK_API_CALLING_SEQUENCE(-91),
    PARTNER_NOT_SUPPORTED(-3),
    GARRABEX_TUNEIN_UNKNOWN_ERROR(-1),
    GARRABEX_TUNEIN_SUCCESS(0),
    CURL_COULDNT_RESOLVE_HOST(6),
    CURL_COULDNT_CONNECT(7),
    CURL_SEND_ERROR(55),
    CURL_RECV_ERROR(56),
    GARRABEX_SSL_PEER_UNVERIFIED(60),
    PLAYBACK_ERROR(1001);

    /**
     * Declared before the static block that fills it, so the map already exists when that block
     * runs; enum constants are built before any other static field, so their constructor could not
     * have filled it.
     */
    private static final Map<Integer, TuneInErrorCode> codeMap = new HashMap<>();

    //Helper function to get the TuneInErrorCode from any number value
    public static final Companion lookup = new Companion(null);

    private final int code;

    static {
        for (final TuneInErrorCode errorCode :
                TuneInErrorCode.values()) {
            // Every listed code is distinct, so no constant replaces another here; a repeated code
            // would leave only the later constant reachable by lookup.
            codeMap.put(errorCode.code, errorCode);
        }

    }

    TuneInErrorCode(final int code) {
        this.code = code;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Never returns null. An unmapped code is logged and mapped to GARRABEX_TUNEIN_UNKNOWN_ERROR
         * (-1). For example, 404 gives GARRABEX_TUNEIN_REQ_ERROR_NOT_FIND and 999 gives
         * GARRABEX_TUNEIN_UNKNOWN_ERROR.
         */
        public final TuneInErrorCode fromCode(final int code) {
            // The int is boxed to an Integer key, and a missing key gives null.
            TuneInErrorCode errorCode = TuneInErrorCode.getCodeMap().get(code);
            // Unknown enum
            if (errorCode == null) {
                TuneInLogger.instance.logMessage("[sdk.tunein] Unknown Enum = " + code);
                errorCode = GARRABEX_TUNEIN_UNKNOWN_ERROR;
            }
            return errorCode;
        }

        public /* synthetic */ Companion(final DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public static final Map<Integer, TuneInErrorCode> getCodeMap() {
        return TuneInErrorCode.codeMap;
    }
}
