package network;

import java.io.IOException;

/**
 * A request failed because the network could not be used (no connection, or the connection was
 * lost while the request ran).
 */
public class NetworkException extends IOException {

    private static final long serialVersionUID = 2914365802476512376L;

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
