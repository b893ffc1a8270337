package telretia;

/**
 * A failed Bralavio request, carrying its {@link ErrorCode}.
 */
public class BralavioException extends Exception {

    private final ErrorCode errorCode;

    public BralavioException(ErrorCode errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
