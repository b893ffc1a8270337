package telretia;

/**
 * A failed Bralavio request, carrying its {@link ErrorCode}.
 */
public class BralavioException extends Exception {

    private ErrorCode errorCode;

    public BralavioException(ErrorCode errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
