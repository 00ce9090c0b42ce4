/*
 * Maps the OpenAI-style endpoints onto the shared engine: model listing, chat completions,
 * embeddings and text completions. Each has a full-request method and a convenience overload that
 * returns only the first result. The streaming variants rebuild the request with stream set to
 * true and default values, then pass an extractor built for that endpoint's event format.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.model.openai.ChatCompletionRequest;
import in.ixdavo.locallm.model.openai.ChatCompletionResponse;
import in.ixdavo.locallm.model.openai.ChatMessage;
import in.ixdavo.locallm.model.openai.Completion;
import in.ixdavo.locallm.model.openai.Embedding;
import in.ixdavo.locallm.model.openai.ModelListResponse;
import in.ixdavo.locallm.streaming.SseEventListener;
import in.ixdavo.locallm.streaming.StreamHandler;

import java.util.List;

/**
 * OpenAI-compatible API client for LM Studio.
 */
public class OpenAiCompatClient {

    private static final String MODELS = "/v1/models";
    private static final String CHAT = "/v1/chat/completions";
    private static final String EMBEDDINGS = "/v1/embeddings";
    private static final String COMPLETIONS = "/v1/completions";

    private final HttpEngine engine;

    OpenAiCompatClient(HttpEngine engine) {
        this.engine = engine;
    }

    public ModelListResponse listModels() {
        return engine.get(MODELS, ModelListResponse.class);
    }

    /**
     * Returns the data list of the model listing; the command-line tool prints each entry's ID.
     */
    public List<ModelListResponse.ModelInfo> getModels() {
        return listModels().getData();
    }

    public ChatCompletionResponse chat(ChatCompletionRequest request) {
        return engine.post(CHAT, request, ChatCompletionResponse.class);
    }

    public String chat(String model, String userMsg) {
        ChatCompletionRequest req = ChatCompletionRequest.builder()
                .model(model)
                .message(ChatMessage.user(userMsg))
                .build();
        return chat(req).firstContent();
    }

    /**
     * Only model, messages, temperature and maxTokens are copied. A null temperature becomes 0.7
     * and a null maxTokens becomes -1.
     */
    public void chatStream(ChatCompletionRequest request, StreamHandler handler) {
        ChatCompletionRequest streamingReq = ChatCompletionRequest.builder()
                .model(request.getModel())
                .messages(request.getMessages())
                .temperature(request.getTemperature() != null ? request.getTemperature() : 0.7)
                .maxTokens(request.getMaxTokens() != null ? request.getMaxTokens() : -1)
                .stream(true)
                .build();
        engine.postStream(CHAT, streamingReq, handler, SseEventListener.chatCompletionsExtractor(engine.mapper));
    }

    public Embedding.Response embed(Embedding.Request request) {
        return engine.post(EMBEDDINGS, request, Embedding.Response.class);
    }

    public List<Double> embed(String model, String text) {
        // Embeds a single text and returns the first vector of the reply.
        return embed(Embedding.Request.of(model, text)).firstVector();
    }

    public Completion.Response complete(Completion.Request request) {
        return engine.post(COMPLETIONS, request, Completion.Response.class);
    }

    public String complete(String model, String prompt) {
        Completion.Request req = Completion.Request.builder().model(model).prompt(prompt).build();
        return complete(req).firstText();
    }

    /**
     * Only model, prompt and temperature are copied, with temperature defaulting to 0.7 when null.
     */
    public void completeStream(Completion.Request request, StreamHandler handler) {
        Completion.Request streamingReq = Completion.Request.builder()
                .model(request.getModel())
                .prompt(request.getPrompt())
                .temperature(request.getTemperature() != null ? request.getTemperature() : 0.7)
                .stream(true)
                .build();
        engine.postStream(COMPLETIONS, streamingReq, handler, SseEventListener.completionsExtractor(engine.mapper));
    }
}
