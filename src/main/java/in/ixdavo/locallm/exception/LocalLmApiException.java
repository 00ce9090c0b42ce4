/*
 * Wraps an error reply from the API, keeping its type, code and parameter fields next to the HTTP
 * status. Any of these three may be null, since the constructor stores whatever it is given.
 */
package in.ixdavo.locallm.exception;

/**
 * API error response with its error type, code and offending parameter.
 */
public class LocalLmApiException extends LocalLmException {

    private final String errorType;
    private final String errorCode;
    private final String param;

    public LocalLmApiException(int httpStatus, String message, String errorType, String errorCode, String param) {
        // The superclass puts the status in front of the message text, so getMessage includes it.
        super(httpStatus, message);
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.param = param;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getParam() {
        return param;
    }
}
