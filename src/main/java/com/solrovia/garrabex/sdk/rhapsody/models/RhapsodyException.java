package com.solrovia.garrabex.sdk.rhapsody.models;

/**
 * Error holder that each SDK call hands to the native layer. The native side sets the error enum
 * (and, where the server said why, the error data); a null enum means the call succeeded. It is
 * unchecked: the service calls pass it through to the screens that catch it.
 */
public class RhapsodyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private RhapsodyErrorEnum mErrorEnum;
    private ErrorData mErrorData;

    public RhapsodyException() {
        super();
    }

    public RhapsodyException(RhapsodyErrorEnum errorEnum) {
        super(String.valueOf(errorEnum));
        mErrorEnum = errorEnum;
    }

    public RhapsodyErrorEnum getErrorEnum() {
        return mErrorEnum;
    }

    public void setErrorEnum(RhapsodyErrorEnum errorEnum) {
        mErrorEnum = errorEnum;
    }

    public ErrorData getErrorData() {
        return mErrorData;
    }

    public void setErrorData(ErrorData errorData) {
        mErrorData = errorData;
    }

    @Override
    public String getMessage() {
        if (mErrorData != null && mErrorData.getMessage() != null) {
            return mErrorData.getMessage();
        }
        return mErrorEnum != null ? mErrorEnum.name() : super.getMessage();
    }
}
