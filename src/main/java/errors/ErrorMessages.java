package errors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import telretia.ErrorCode;

/**
 * Error texts of the bralaVio dialogs, indexed by the ordinal of their ErrorCode: each entry is
 * the code name in words, e.g. "connection timeout" for CONNECTION_TIMEOUT.
 */
public class ErrorMessages {

    public static final List MESSAGES = new ArrayList();

    static {
        for (ErrorCode code : ErrorCode.values()) {
            MESSAGES.add(code.name().replace('_', ' ').toLowerCase(Locale.ROOT));
        }
    }

    private ErrorMessages() {
    }
}
