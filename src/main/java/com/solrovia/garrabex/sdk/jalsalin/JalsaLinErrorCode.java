package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Result of a JalsaLin call: success, a connection failure, an HTTP status or an error code of
 * the service. {@link #fromValue(int)} maps the number a response carries.
 */
public enum JalsaLinErrorCode
{
    SUCCESS(0),
    COULDNT_RESOLVE_HOST(6),
    OPERATION_TIMEDOUT(28),
    JALSALIN_INVALID_USER(101),
    JALSALIN_INVALID_PASSWORD(102),
    JALSALIN_AUTHORIZATION_ERROR(103),
    JALSALIN_ACCESS_DENIED(104),
    JALSALIN_INVALID_LATITUDE(105),
    JALSALIN_FAVORITE_SIZE_EXCEEDED(106),
    JALSALIN_JSON_ERROR(107),
    JALSALIN_PLAYBACK_ERROR(108),
    GARRABEX_JALSALIN_DATABASE_OPEARATION_FAILED(109),
    JALSALIN_BAD_REQUEST(400),
    JALSALIN_REQ_ERROR_UNAUTH(401),
    JALSALIN_FORBIDDEN(403),
    JALSALIN_SERVER_ERROR(500);

    private final int mValue;

    JalsaLinErrorCode(int value)
    { mValue = value; }

    public int getValue()
    { return (mValue); }

    /**
     * The code with this value; an unknown value is a server error.
     */
    public static JalsaLinErrorCode fromValue(int value)
    {
        for (JalsaLinErrorCode code : values()) {
            if (code.mValue == value) {
                return code;
            }
        }
        return JALSALIN_SERVER_ERROR;
    }
}
