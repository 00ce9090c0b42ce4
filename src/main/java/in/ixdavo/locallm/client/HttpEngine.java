/*
 * Wraps one OkHttpClient and one Jackson ObjectMapper, which all the API clients share. The get
 * and post methods send blocking JSON requests and map the reply to a given class, while
 * postStream sends an asynchronous request and reads a server-sent-events reply line by line. An
 * interceptor adds bearer authentication and a JSON content type to each request. Non-2xx replies
 * become a LocalLmApiException through throwApiError. In streaming, the data of each event goes to
 * a caller-supplied extractor, and non-empty tokens are forwarded to the handler and collected for
 * onComplete.
 */
package in.ixdavo.locallm.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import in.ixdavo.locallm.config.LocalLmConfig;
import in.ixdavo.locallm.exception.LocalLmApiException;
import in.ixdavo.locallm.exception.LocalLmException;
import in.ixdavo.locallm.streaming.StreamHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared HTTP engine used by all LM Studio API clients.
 */
class HttpEngine {

    private static final Logger log = LoggerFactory.getLogger(HttpEngine.class);
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Visible in the package so the clients can build their stream extractors with this same
     * mapper. With FAIL_ON_EMPTY_BEANS disabled, a body object with no serializable properties is
     * written as {} instead of failing.
     */
    final ObjectMapper mapper;
    private final OkHttpClient http;
    private final LocalLmConfig config;

    HttpEngine(LocalLmConfig config) {
        this.config = config;
        this.mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        this.http = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout().toMillis(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout().toMillis(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getWriteTimeout().toMillis(), TimeUnit.MILLISECONDS)
                .addInterceptor(chain -> {
                    // header() replaces any value already present, so these two headers overwrite
                    // whatever a request set. The API key is read from the config on every
                    // request.
                    Request original = chain.request();
                    Request authed = original.newBuilder()
                            .header("Authorization", "Bearer " + config.getApiKey())
                            .header("Content-Type", "application/json")
                            .build();
                    return chain.proceed(authed);
                })
                .build();
    }

    <T> T get(String path, Class<T> responseType) {
        String url = config.getBaseUrl() + path;
        log.debug("GET {}", url);
        Request request = new Request.Builder().url(url).get().build();
        return executeAndParse(request, responseType);
    }

    <T> T post(String path, Object body, Class<T> responseType) {
        String url = config.getBaseUrl() + path;
        log.debug("POST {}", url);
        Request request = new Request.Builder()
                .url(url)
                .post(toJsonBody(body))
                .build();
        return executeAndParse(request, responseType);
    }

    void postStream(String path, Object body, StreamHandler handler,
                    Function<String, String> tokenExtractor) {
        String url = config.getBaseUrl() + path;
        log.debug("POST (stream) {}", url);
        Request request = new Request.Builder()
                .url(url)
                .post(toJsonBody(body))
                .header("Accept", "text/event-stream")
                .build();

        // enqueue returns at once, and the handler's callbacks run later on OkHttp's dispatcher
        // threads, not on the thread that called this method.
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.onError(new LocalLmException("SSE stream failed", e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    if (!response.isSuccessful()) {
                        // throwApiError always throws, so the catch just below is how a non-2xx
                        // status reaches handler.onError instead of escaping the callback.
                        String bodyStr = response.body() != null ? response.body().string() : "";
                        try {
                            throwApiError(response.code(), bodyStr);
                        } catch (LocalLmException e) {
                            handler.onError(e);
                        }
                        return;
                    }

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        // A successful reply with no body completes with an empty string and no
                        // tokens.
                        handler.onComplete("");
                        return;
                    }

                    StringBuilder full = new StringBuilder();
                    StringBuilder eventData = new StringBuilder();
                    try (BufferedSource source = responseBody.source()) {
                        String line;
                        while ((line = source.readUtf8Line()) != null) {
                            // A blank line ends an event. Several "data:" lines within one event
                            // are joined with newlines, and other fields such as "event:" or "id:"
                            // are ignored.
                            if (line.isEmpty()) {
                                emitStreamEvent(eventData, tokenExtractor, full, handler);
                                continue;
                            }

                            if (line.startsWith("data:")) {
                                if (eventData.length() > 0) {
                                    eventData.append('\n');
                                }
                                // Removes the five-character "data:" prefix and surrounding
                                // whitespace, so "data: {\"a\":1}" becomes {"a":1}.
                                eventData.append(line.substring(5).trim());
                            }
                        }

                        // Sends the last event if the stream ended without a trailing blank line,
                        // then completes with all tokens joined together.
                        emitStreamEvent(eventData, tokenExtractor, full, handler);
                        handler.onComplete(full.toString());
                    } catch (Exception e) {
                        handler.onError(new LocalLmException("Failed while reading SSE stream", e));
                    }
                } catch (IOException e) {
                    handler.onError(new LocalLmException("Failed while reading SSE response", e));
                }
            }
        });
    }

    private void emitStreamEvent(StringBuilder eventData, Function<String, String> tokenExtractor,
                                 StringBuilder full, StreamHandler handler) {
        if (eventData.length() == 0) {
            return;
        }

        String data = eventData.toString();
        // The buffer is cleared before the "[DONE]" check, so the end marker is never carried into
        // the next event.
        eventData.setLength(0);
        if ("[DONE]".equals(data)) {
            return;
        }

        String token = tokenExtractor.apply(data);
        // A null or empty token is skipped, so events that carry no text produce no onToken call.
        if (token != null && !token.isEmpty()) {
            full.append(token);
            handler.onToken(token);
        }
    }

    private RequestBody toJsonBody(Object body) {
        try {
            return RequestBody.create(mapper.writeValueAsBytes(body), JSON);
        } catch (Exception e) {
            throw new LocalLmException("Failed to serialize request body", e);
        }
    }

    private <T> T executeAndParse(Request request, Class<T> responseType) {
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status is checked so that an error reply's text is still
            // available for throwApiError.
            String bodyStr = response.body() != null ? response.body().string() : "";
            log.debug("HTTP {} → {}", response.code(), response.request().url());

            if (!response.isSuccessful()) {
                throwApiError(response.code(), bodyStr);
            }

            return mapper.readValue(bodyStr, responseType);

        } catch (LocalLmException e) {
            throw e;
        } catch (IOException e) {
            throw new LocalLmException("Network error calling LM Studio", e);
        } catch (Exception e) {
            throw new LocalLmException("Unexpected error", e);
        }
    }

    private void throwApiError(int statusCode, String bodyStr) {
        String message = bodyStr;
        String errorType = null;
        String errorCode = null;
        String param = null;

        try {
            // Example: {"error":{"message":"Model not found","type":"invalid_request_error"}}
            // gives that message and type, with code and param null. A body that is not JSON fails
            // to parse, is ignored, and keeps the raw text as the message. With {"error":"boom"}
            // the message path is missing, so the whole body becomes the message.
            JsonNode root = mapper.readTree(bodyStr);
            JsonNode err = root.path("error");
            if (!err.isMissingNode()) {
                message = err.path("message").asText(bodyStr);
                errorType = err.path("type").asText(null);
                errorCode = err.path("code").asText(null);
                param = err.path("param").asText(null);
            }
        } catch (Exception ignored) {
        }

        throw new LocalLmApiException(statusCode, message, errorType, errorCode, param);
    }

    /**
     * Used by LocalLmClient.close to shut down the dispatcher and the connection pool.
     */
    OkHttpClient rawClient() {
        return http;
    }
}
