/*
 * Sends chats to the native /api/v1/chat endpoint, either blocking through the engine's post or
 * streaming through postStream with the native-chat token extractor. The convenience overloads
 * build a NativeChatRequest from a model and input and delegate to chat(NativeChatRequest) or
 * chatStream(NativeChatRequest, handler), so every request leaves through those two methods.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.model.native_api.InputItem;
import in.ixdavo.locallm.model.native_api.NativeChatRequest;
import in.ixdavo.locallm.model.native_api.NativeChatResponse;
import in.ixdavo.locallm.streaming.SseEventListener;
import in.ixdavo.locallm.streaming.StreamHandler;

import java.util.List;

/**
 * Native LM Studio chat API client.
 */
public class NativeApiClient {

    private static final String CHAT_PATH = "/api/v1/chat";
    private final HttpEngine engine;

    NativeApiClient(HttpEngine engine) {
        this.engine = engine;
    }

    public NativeChatResponse chat(NativeChatRequest request) {
        return engine.post(CHAT_PATH, request, NativeChatResponse.class);
    }

    /**
     * Sets store to false and returns only the first message text of the reply.
     */
    public String chat(String model, String input) {
        NativeChatRequest req = NativeChatRequest.builder()
                .model(model)
                .input(input)
                .store(false)
                .build();
        return chat(req).firstMessageContent();
    }

    /**
     * Links this turn to an earlier reply through previousResponseId. Unlike chat(model, input),
     * store is left unset here.
     */
    public NativeChatResponse continueThread(String model, String input, String previousResponseId) {
        NativeChatRequest req = NativeChatRequest.builder()
                .model(model)
                .input(input)
                .previousResponseId(previousResponseId)
                .build();
        return chat(req);
    }

    public NativeChatResponse chatMultimodal(String model, List<InputItem> items) {
        NativeChatRequest req = NativeChatRequest.builder()
                .model(model)
                .input(items)
                .build();
        return chat(req);
    }

    /**
     * Sends a rebuilt request rather than the one given. Model, systemPrompt and
     * previousResponseId are copied, temperature falls back to 0.7 when null, and stream is forced
     * to true. Store, integrations, maxTokens and topP are copied only when non-null.
     */
    public void chatStream(NativeChatRequest request, StreamHandler handler) {
        NativeChatRequest.Builder builder = NativeChatRequest.builder()
                .model(request.getModel())
                .systemPrompt(request.getSystemPrompt())
                .previousResponseId(request.getPreviousResponseId())
                .temperature(request.getTemperature() != null ? request.getTemperature() : 0.7)
                .stream(true);

        if (request.getStore() != null) {
            builder.store(request.getStore());
        }
        if (request.getIntegrations() != null) {
            builder.integrations(request.getIntegrations());
        }
        if (request.getMaxTokens() != null) {
            builder.maxTokens(request.getMaxTokens());
        }
        if (request.getTopP() != null) {
            builder.topP(request.getTopP());
        }

        // Input must be a String or a List; anything else, including null, throws
        // IllegalArgumentException before any request is sent.
        applyInput(builder, request.getInput());

        engine.postStream(CHAT_PATH, builder.build(), handler, SseEventListener.nativeChatExtractor(engine.mapper));
    }

    /**
     * The stream flag set here is set again by the chatStream method it calls.
     */
    public void chatStream(String model, String input, StreamHandler handler) {
        NativeChatRequest req = NativeChatRequest.builder()
                .model(model)
                .input(input)
                .stream(true)
                .build();
        chatStream(req, handler);
    }

    public void continueThreadStream(String model, String input, String previousResponseId, StreamHandler handler) {
        NativeChatRequest req = NativeChatRequest.builder()
                .model(model)
                .input(input)
                .previousResponseId(previousResponseId)
                .stream(true)
                .build();
        chatStream(req, handler);
    }

    private static void applyInput(NativeChatRequest.Builder builder, Object input) {
        if (input instanceof String s) {
            builder.input(s);
            return;
        }
        if (input instanceof List<?> list) {
            // The cast is unchecked, so the element types rely on the caller having built a list
            // of InputItem.
            @SuppressWarnings("unchecked")
            List<InputItem> items = (List<InputItem>) list;
            builder.input(items);
            return;
        }
        throw new IllegalArgumentException("Unsupported native input type: " +
                (input == null ? "null" : input.getClass().getName()));
    }
}
