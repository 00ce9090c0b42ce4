package in.ixdavo.locallm.streaming;

/**
 * Callback interface for streaming responses.
 */
public interface StreamHandler {

    /**
     * Called for each token received from the stream.
     *
     * @param token the next token
     */
    void onToken(String token);

    /**
     * Called once the stream has closed.
     *
     * @param fullText the complete response text assembled from all tokens
     */
    void onComplete(String fullText);

    /**
     * Called if the stream fails with an error.
     *
     * @param error the exception that caused the failure
     */
    void onError(Throwable error);
}
