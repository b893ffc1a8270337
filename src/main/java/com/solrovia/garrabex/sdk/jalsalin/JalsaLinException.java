package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Failure of a JalsaLin call: the error code and the errors the response carried, if any.
 */
public class JalsaLinException extends RuntimeException
{
    private static final long serialVersionUID = 4139573003624157163L;

    private JalsaLinErrorCode mErrorEnum;
    private Error[] mErrors;

    public JalsaLinException()
    {
        super();
    }

    public JalsaLinException(JalsaLinErrorCode errorEnum, Throwable cause)
    {
        super(cause);
        mErrorEnum = errorEnum;
    }

    public JalsaLinErrorCode getJalsaLinErrorEnum()
    { return (mErrorEnum); }

    /**
     * The numeric value is converted through JalsaLinErrorCode.fromValue.
     */
    public void setErrorEnum(int errorCode)
    { mErrorEnum = JalsaLinErrorCode.fromValue(errorCode); }

    public void setErrorEnum(JalsaLinErrorCode errorEnum)
    { mErrorEnum = errorEnum; }

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    @Override
    public String getMessage()
    {
        if (mErrors != null && mErrors.length > 0 && mErrors[0] != null && mErrors[0].getDescription() != null) {
            return mErrors[0].getDescription();
        }
        return mErrorEnum != null ? mErrorEnum.name() : super.getMessage();
    }
}
