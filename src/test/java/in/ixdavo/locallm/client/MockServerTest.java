/*
 * Gives each subclass test a fresh MockWebServer and a client pointed at it, set up before and
 * closed after every test. Tests queue canned JSON or SSE replies, make a client call, then read
 * each request back in order with takeJson to compare its body as a JSON tree. stream() wraps
 * streaming calls, records tokens and the outcome, and blocks until either end callback fires.
 */
package in.ixdavo.locallm.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.ixdavo.locallm.streaming.StreamHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** A MockWebServer on loopback and a client joined to it as the program joins them. */
public abstract class MockServerTest {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected MockWebServer server;
    protected LocalLmClient client;

    @BeforeEach
    void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        client = LocalLmClient.create(baseUrl());
    }

    @AfterEach
    void stopServer() throws Exception {
        client.close();
        server.shutdown();
    }

    protected String baseUrl() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    protected void enqueueJson(int status, String json) {
        server.enqueue(new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(json));
    }

    /** Each data line becomes one SSE event. */
    protected void enqueueEvents(String... data) {
        StringBuilder body = new StringBuilder();
        for (String d : data) {
            // A blank line ends each event, so ("a","b") gives "data: a\n\ndata: b\n\n"; an end
            // marker such as [DONE] is passed in as ordinary data.
            body.append("data: ").append(d).append("\n\n");
        }
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body.toString()));
    }

    /** Takes the next request, checks its method, path and default auth header, and gives its JSON body. */
    protected JsonNode takeJson(String method, String path) throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request, "no request reached the server");
        assertEquals(method + " " + path, request.getMethod() + " " + request.getPath());
        // The client is created without a key, so every request it makes must carry the default
        // one.
        assertEquals("Bearer lm-studio", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        // A GET has an empty body, which yields null so callers can assertNull it.
        return body.isEmpty() ? null : MAPPER.readTree(body);
    }

    protected static JsonNode json(String json) throws Exception {
        return MAPPER.readTree(json);
    }

    /** Runs a streaming call and waits for its end; error is set when onError was called. */
    protected static Streamed stream(Consumer<StreamHandler> call) throws Exception {
        Streamed result = new Streamed();
        CompletableFuture<Void> done = new CompletableFuture<>();
        call.accept(new StreamHandler() {
            @Override
            public void onToken(String token) {
                result.tokens.add(token);
            }

            @Override
            public void onComplete(String fullText) {
                result.fullText = fullText;
                // Both end callbacks complete the same future, so whichever fires first releases
                // the wait. Writes made before completing the future are visible to the test
                // thread once get returns.
                done.complete(null);
            }

            @Override
            public void onError(Throwable error) {
                result.error = error;
                done.complete(null);
            }
        });
        // A stream that never ends fails with a TimeoutException after five seconds instead of
        // hanging the test.
        done.get(5, TimeUnit.SECONDS);
        return result;
    }

    /**
     * The fields are public and mutable so the anonymous handler can fill them; fullText and error
     * stay null until their callback fires.
     */
    protected static final class Streamed {
        public final List<String> tokens = new ArrayList<>();
        public String fullText;
        public Throwable error;
    }
}
