/*
 * Checks SseEventListener against a mock HTTP server. Each test queues a response, opens an OkHttp
 * event source on the chat-completions path with the chat-completions extractor, and then inspects
 * the tokens, full text or error that the inherited stream helper collects.
 */
package in.ixdavo.locallm.streaming;

import in.ixdavo.locallm.client.MockServerTest;
import in.ixdavo.locallm.exception.LocalLmException;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.sse.EventSources;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class SseEventListenerTest extends MockServerTest {

    private final OkHttpClient http = new OkHttpClient();

    @AfterEach
    void closeHttp() {
        // Each test instance builds its own OkHttpClient, so its dispatcher threads are shut down
        // after every test instead of being left running.
        http.dispatcher().executorService().shutdown();
    }

    private Streamed listen() throws Exception {
        Request request = new Request.Builder().url(server.url("/v1/chat/completions")).build();
        return stream(handler -> EventSources.createFactory(http).newEventSource(request,
                new SseEventListener(handler, MAPPER, SseEventListener.chatCompletionsExtractor(MAPPER))));
    }

    @Test
    void deliversTokensInOrderAndSkipsDone() throws Exception {
        // The malformed event yields no token, and the [DONE] sentinel is not passed on as text.
        // So only "Hel" and "lo" arrive, and they join to "Hello".
        enqueueEvents("{\"choices\":[{\"delta\":{\"content\":\"Hel\"}}]}", "not json",
                "{\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}", "[DONE]");

        Streamed result = listen();

        assertEquals(List.of("Hel", "lo"), result.tokens);
        assertEquals("Hello", result.fullText);
    }

    @Test
    void httpErrorReachesOnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));

        Streamed result = listen();

        LocalLmException e = assertInstanceOf(LocalLmException.class, result.error);
        assertEquals(500, e.getHttpStatus());
    }
}
