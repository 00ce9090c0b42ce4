/*
 * Unchecked base exception that records the HTTP status of a failure when there is one.
 * Constructors that take a status put it in front of the message: status 404 with "not found"
 * gives "[HTTP 404] not found". Constructors without a status leave the message unchanged and
 * store -1.
 */
package in.ixdavo.locallm.exception;

/** Base unchecked exception for LocalLM failures. */
public class LocalLmException extends RuntimeException {

    private final int httpStatus;

    public LocalLmException(String message) {
        super(message);
        // -1 means there was no HTTP status, so callers must test for it before treating the value
        // as a real code.
        this.httpStatus = -1;
    }

    public LocalLmException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = -1;
    }

    public LocalLmException(int httpStatus, String message) {
        super("[HTTP " + httpStatus + "] " + message);
        this.httpStatus = httpStatus;
    }

    public LocalLmException(int httpStatus, String message, Throwable cause) {
        super("[HTTP " + httpStatus + "] " + message, cause);
        this.httpStatus = httpStatus;
    }

    /** HTTP status code, or -1 when unknown. */
    public int getHttpStatus() {
        return httpStatus;
    }
}
