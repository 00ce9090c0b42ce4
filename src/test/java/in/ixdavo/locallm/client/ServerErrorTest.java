/*
 * Checks how failures reach callers across all three client families. A non-2xx reply becomes a
 * LocalLmApiException whose message starts with the HTTP status. Its fields come from the error
 * object, or from the raw body when that is not JSON. Streaming calls pass that exception to
 * onError instead of throwing, and a refused connection gives a plain LocalLmException with status
 * -1.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.exception.LocalLmApiException;
import in.ixdavo.locallm.exception.LocalLmException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServerErrorTest extends MockServerTest {

    /**
     * Every field is used: message goes into the exception text and the others into its getters.
     */
    private static final String ERROR = "{\"error\":{\"message\":\"Model not found\",\"type\":\"invalid_request_error\","
            + "\"code\":\"model_not_found\",\"param\":\"model\"}}";

    @Test
    void errorJsonGivesApiExceptionWithAllDetails() {
        enqueueJson(404, ERROR);

        LocalLmApiException e = assertThrows(LocalLmApiException.class, () -> client.openAi().chat("nope", "hi"));

        assertEquals(404, e.getHttpStatus());
        assertEquals("[HTTP 404] Model not found", e.getMessage());
        assertEquals("invalid_request_error", e.getErrorType());
        assertEquals("model_not_found", e.getErrorCode());
        assertEquals("model", e.getParam());
    }

    @Test
    void bodyThatIsNotJsonBecomesTheMessage() {
        // The body is labelled JSON but does not parse, so the raw text becomes the message and
        // the error type stays null.
        enqueueJson(502, "Bad gateway");

        LocalLmApiException e = assertThrows(LocalLmApiException.class, () -> client.responses().respond("qwen", "hi"));

        assertEquals("[HTTP 502] Bad gateway", e.getMessage());
        assertNull(e.getErrorType());
    }

    @Test
    void streamingCallPassesApiErrorToHandler() throws Exception {
        enqueueJson(400, ERROR);

        Streamed result = stream(handler -> client.nativeApi().chatStream("qwen", "hi", handler));

        LocalLmApiException e = assertInstanceOf(LocalLmApiException.class, result.error);
        assertEquals(400, e.getHttpStatus());
        assertEquals("model", e.getParam());
        // onComplete never ran, so no partial text is reported.
        assertNull(result.fullText);
    }

    @Test
    void refusedConnectionGivesClientException() throws Exception {
        String url = baseUrl();
        // Stopping the server first leaves a port that nothing listens on, so the connection is
        // refused.
        server.shutdown();

        try (LocalLmClient refused = LocalLmClient.create(url)) {
            LocalLmException e = assertThrows(LocalLmException.class, () -> refused.openAi().listModels());
            assertFalse(e instanceof LocalLmApiException);
            assertEquals(-1, e.getHttpStatus());
        }
    }
}
