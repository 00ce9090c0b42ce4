/*
 * Runs the command-line entry point in-process against a MockWebServer and checks exit codes,
 * printed output and the HTTP requests made. Each test gets a fresh server, and run() always adds
 * --base-url pointing at it, so test arguments only add options and a command. Output and error
 * text are captured through autoflushing UTF-8 PrintStreams. The tests expect exit code 0 for
 * success, 2 for a usage error and 1 for an API error.
 */
package in.ixdavo.locallm.cli;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalLmCliTest {

    /**
     * JUnit makes a new test instance per method by default, so these buffers start empty in every
     * test.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private MockWebServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    private int run(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--base-url";
        all[1] = "http://" + server.getHostName() + ":" + server.getPort();
        System.arraycopy(args, 0, all, 2, args.length);
        return LocalLmCli.run(all, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    private void enqueue(int status, String json) {
        server.enqueue(new MockResponse().setResponseCode(status).setBody(json));
    }

    private RecordedRequest taken() throws Exception {
        // This returns null if nothing arrives within five seconds, so a missing request fails at
        // its first use rather than hanging.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    void modelsPrintsOneIdALineWithTheGivenApiKey() throws Exception {
        enqueue(200, "{\"object\":\"list\",\"data\":[{\"id\":\"qwen\"},{\"id\":\"llama\"}]}");

        assertEquals(0, run("--api-key", "secret", "models"));

        RecordedRequest request = taken();
        assertEquals("GET /v1/models", request.getMethod() + " " + request.getPath());
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        assertEquals("qwen\nllama\n", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void chatSendsPositionalPromptAndPrintsReply() throws Exception {
        enqueue(200, "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"Hi there\"}}]}");

        // Words after the model option are joined with one space into a single user message,
        // "hello world".
        assertEquals(0, run("chat", "-m", "qwen", "hello", "world"));

        RecordedRequest request = taken();
        assertEquals("POST /v1/chat/completions", request.getMethod() + " " + request.getPath());
        assertEquals("Bearer lm-studio", request.getHeader("Authorization"));
        assertEquals(new ObjectMapper().readTree("{\"model\":\"qwen\",\"messages\":[{\"role\":\"user\",\"content\":\"hello world\"}]}"),
                new ObjectMapper().readTree(request.getBody().readUtf8()));
        assertEquals("Hi there\n", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void chatWithoutModelIsAUsageError() {
        // Without -m the command stops before any request, so nothing is enqueued and the server
        // must see zero requests.
        assertEquals(2, run("chat", "hello"));

        String stderr = err.toString(StandardCharsets.UTF_8);
        assertTrue(stderr.startsWith("'chat' requires --model <model-id>."), stderr);
        assertTrue(stderr.contains("Usage: ixdavo-locallm"), stderr);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void serverErrorExitsOneWithApiError() {
        enqueue(404, "{\"error\":{\"message\":\"Model not found: nope\",\"param\":\"model\"}}");

        assertEquals(1, run("chat", "-m", "nope", "hi"));

        assertEquals("API error: [HTTP 404] Model not found: nope\n", err.toString(StandardCharsets.UTF_8));
        assertEquals("", out.toString(StandardCharsets.UTF_8));
    }
}
