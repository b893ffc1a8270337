package app.pandora;

import java.util.HashMap;
import java.util.Map;

/**
 * Negative codes are local errors, 0 is success, 200 to 500 mirror HTTP statuses, and 1001 and up
 * form a separate block.
 */
public enum PandoraStatus {

    // errors
    GARRABEX_PANDORA_SKIP_LIMIT_REACHED (-99),
    GARRABEX_PANDORA_CLASS_NOT_FOUND (-98),
    GARRABEX_PANDORA_JSON_ERROR (-97),
    GARRABEX_PANDORA_OUTOF_MEMORY (-96),
    GARRABEX_PANDORA_INVALID_PARAMS (-95),
    GARRABEX_PANDORA_OPERATION_FAILED (-94),
    GARRABEX_PANDORA_SERVER_ERROR (-93),

    // success
    GARRABEX_PANDORA_SUCCESS (0),

    // HTTP status codes
    GARRABEX_PANDORA_REQ_ERROR_OK (200),  // the request was successful.
    GARRABEX_PANDORA_REQ_CREATED (201),   // the request was successful and a resource was created.
    GARRABEX_PANDORA_REQ_ERROR_NOT_MODIFIED (304), // used for cache integration; indicates that the resource has not been modified.
    GARRABEX_PANDORA_REQ_ERROR_BAD_REQ (400),      // the request was invalid; for example missing arguments, bad parameter values, etc.
    GARRABEX_PANDORA_REQ_ERROR_UNAUTH (401),       // authorization is required or has failed.
    GARRABEX_PANDORA_REQ_ERROR_FAILED (402),       // the request was valid and authorized but failed.
    GARRABEX_PANDORA_AUTHENTICATION_FAILED (403),
    GARRABEX_PANDORA_REQ_ERROR_NOT_FIND (404),     // the requested resource was not found.
    GARRABEX_PANDORA_REQ_ERROR_SERV_ERR (500),     // requested failed due to probably a server error.

    GARRABEX_PANDORA_STATION_DOES_NOT_EXIST (1001),
    PARTNER_NOT_SUPPORTED (1002),
    PLAYBACK_ERROR (1003),
    ACCOUNT_SUSPENDED (1004),
    ALREADY_SELECTED (1005),
    UNKNOWN_ERROR (1006),
    GARRABEX_PANDORA_INVALID_COUNTRY_CODE (1007),
    INVALID_COUNTRY_CODE (1028);

    /**
     * Filled once from values(); every code is unique, so no entry overwrites another.
     */
    private static final Map<Integer, PandoraStatus> CODE_MAP = new HashMap<Integer, PandoraStatus>();
    static{
        for(PandoraStatus status : PandoraStatus.values()){
            CODE_MAP.put(status.getCode(), status);
        }
    }

    /**
     * Never returns null: an unknown code maps to GARRABEX_PANDORA_OPERATION_FAILED. For example,
     * fromCode(404) gives GARRABEX_PANDORA_REQ_ERROR_NOT_FIND, while fromCode(999) gives
     * GARRABEX_PANDORA_OPERATION_FAILED.
     */
    public static PandoraStatus fromCode(int code){
        PandoraStatus status = CODE_MAP.get(code);
        if(status == null)
            status = GARRABEX_PANDORA_OPERATION_FAILED;

        return status;
    }

    private final int code;
    PandoraStatus(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
