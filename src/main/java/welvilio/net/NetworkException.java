package welvilio.net;

/**
 * A request to the server failed: no connection, an I/O error or an error status.
 */
public final class NetworkException extends Exception {

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used for a non-200 HTTP answer. I/O failures carry their cause.
     */
    public NetworkException(String message) {
        super(message);
    }
}
