/*
 * Receives Server-Sent Events from OkHttp and turns each event's data into a token using a
 * pluggable extractor function. Non-empty tokens go to the StreamHandler and are also added to a
 * buffer. On close, the handler gets the buffered text; on failure, it gets a LocalLmException.
 * The static factories supply extractors for four JSON formats, and each returns null for data it
 * cannot parse or for events of another type, so those events are dropped. Because the buffer is
 * never cleared, one instance serves one stream.
 */
package in.ixdavo.locallm.streaming;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.ixdavo.locallm.exception.LocalLmException;

import java.util.function.Function;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-Sent Events listener for streaming responses.
 */
public class SseEventListener extends EventSourceListener {

    private static final Logger log = LoggerFactory.getLogger(SseEventListener.class);

    private final StreamHandler handler;
    private final ObjectMapper mapper;
    private final Function<String, String> tokenExtractor;
    /**
     * Holds the forwarded tokens in arrival order, so the text passed to onComplete is exactly the
     * concatenation of the onToken arguments.
     */
    private final StringBuilder buffer = new StringBuilder();

    public SseEventListener(StreamHandler handler, ObjectMapper mapper,
                            Function<String, String> tokenExtractor) {
        this.handler = handler;
        this.mapper = mapper;
        this.tokenExtractor = tokenExtractor;
    }

    @Override
    public void onEvent(EventSource eventSource, String id, String type, String data) {
        // The sentinel is skipped before reaching the extractor, which would return null for
        // non-JSON text anyway.
        if ("[DONE]".equals(data)) {
            // Completion signaled by onClosed
            return;
        }
        try {
            String token = tokenExtractor.apply(data);
            // Null and empty tokens, such as role-only or finish chunks, are neither buffered nor
            // forwarded.
            if (token != null && !token.isEmpty()) {
                buffer.append(token);
                handler.onToken(token);
            }
        } catch (Exception e) {
            // Exceptions from the extractor or from handler.onToken are logged and swallowed, so
            // one bad event does not end the stream.
            log.warn("Failed to parse SSE event data: {}", data, e);
        }
    }

    @Override
    public void onClosed(EventSource eventSource) {
        handler.onComplete(buffer.toString());
    }

    @Override
    public void onFailure(EventSource eventSource, Throwable t, Response response) {
        // A throwable takes precedence over the response. A 500 response with no throwable becomes
        // an error that carries code 500.
        if (t != null) {
            handler.onError(new LocalLmException("SSE stream failed", t));
        } else if (response != null) {
            handler.onError(new LocalLmException(response.code(),
                    "SSE stream error: HTTP " + response.code()));
        } else {
            handler.onError(new LocalLmException("SSE stream closed unexpectedly"));
        }
    }

    // ── Pre-built token extractors for different API formats ─────────────────

    /**
     * OpenAI chat completions format: {@code choices[0].delta.content}
     */
    public static Function<String, String> chatCompletionsExtractor(ObjectMapper mapper) {
        return data -> {
            try {
                JsonNode root = mapper.readTree(data);
                // Each path() call yields a missing node instead of null, so {"choices":[]}
                // produces null rather than an exception. asText renders a numeric content as its
                // text.
                JsonNode content = root.path("choices").path(0).path("delta").path("content");
                return content.isMissingNode() || content.isNull() ? null : content.asText();
            } catch (Exception e) {
                return null;
            }
        };
    }

    /**
     * OpenAI completions format: {@code choices[0].text}
     */
    public static Function<String, String> completionsExtractor(ObjectMapper mapper) {
        return data -> {
            try {
                JsonNode root = mapper.readTree(data);
                JsonNode text = root.path("choices").path(0).path("text");
                return text.isMissingNode() || text.isNull() ? null : text.asText();
            } catch (Exception e) {
                return null;
            }
        };
    }

    /**
     * OpenAI responses API format: event type {@code response.output_text.delta}
     */
    public static Function<String, String> responsesExtractor(ObjectMapper mapper) {
        return data -> {
            try {
                JsonNode root = mapper.readTree(data);
                // Events of any other type, or with no type at all, are ignored.
                if (!"response.output_text.delta".equals(root.path("type").asText())) {
                    return null;
                }
                JsonNode delta = root.path("delta");
                return delta.isMissingNode() || delta.isNull() ? null : delta.asText();
            } catch (Exception e) {
                return null;
            }
        };
    }

    /**
     * Native chat format: event type {@code message.delta}
     */
    public static Function<String, String> nativeChatExtractor(ObjectMapper mapper) {
        return data -> {
            try {
                JsonNode root = mapper.readTree(data);
                if (!"message.delta".equals(root.path("type").asText())) {
                    return null;
                }
                JsonNode content = root.path("content");
                return content.isMissingNode() || content.isNull() ? null : content.asText();
            } catch (Exception e) {
                return null;
            }
        };
    }
}
