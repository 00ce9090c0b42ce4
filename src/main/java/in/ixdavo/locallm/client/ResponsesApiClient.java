/*
 * Sends requests to /v1/responses through the shared engine. The convenience methods build a
 * ResponsesApi.Request, either with reasoning effort or with a previous response ID to continue a
 * conversation, and delegate to respond or respondStream. The streaming path passes the Responses
 * extractor to postStream.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.model.responses.ResponsesApi;
import in.ixdavo.locallm.streaming.SseEventListener;
import in.ixdavo.locallm.streaming.StreamHandler;

/**
 * Responses API client (/v1/responses).
 */
public class ResponsesApiClient {

    private static final String RESPONSES_PATH = "/v1/responses";
    private final HttpEngine engine;

    ResponsesApiClient(HttpEngine engine) {
        this.engine = engine;
    }

    public ResponsesApi.Response respond(ResponsesApi.Request request) {
        return engine.post(RESPONSES_PATH, request, ResponsesApi.Response.class);
    }

    public String respond(String model, String input) {
        ResponsesApi.Request req = ResponsesApi.Request.builder().model(model).input(input).build();
        return respond(req).firstOutputText();
    }

    public ResponsesApi.Response continueConversation(String model, String input, String previousResponseId) {
        ResponsesApi.Request req = ResponsesApi.Request.builder()
                .model(model)
                .input(input)
                .previousResponseId(previousResponseId)
                .build();
        return respond(req);
    }

    public String respondWithReasoning(String model, String input, String effort) {
        ResponsesApi.Request req = ResponsesApi.Request.builder()
                .model(model)
                .input(input)
                .reasoning(new ResponsesApi.Reasoning(effort))
                .build();
        return respond(req).firstOutputText();
    }

    /**
     * Passes the request on unchanged, so the caller must set the tools on it.
     */
    public ResponsesApi.Response respondWithTools(ResponsesApi.Request request) {
        return respond(request);
    }

    /**
     * Copies model, input, reasoning, previousResponseId and tools, and forces stream to true. No
     * temperature default is applied here, unlike the other clients.
     */
    public void respondStream(ResponsesApi.Request request, StreamHandler handler) {
        ResponsesApi.Request streamingReq = ResponsesApi.Request.builder()
                .model(request.getModel())
                .input(request.getInput())
                .stream(true)
                .reasoning(request.getReasoning())
                .previousResponseId(request.getPreviousResponseId())
                .tools(request.getTools())
                .build();
        engine.postStream(RESPONSES_PATH, streamingReq, handler, SseEventListener.responsesExtractor(engine.mapper));
    }

    public void respondStream(String model, String input, StreamHandler handler) {
        ResponsesApi.Request req = ResponsesApi.Request.builder().model(model).input(input).build();
        respondStream(req, handler);
    }

    /**
     * Chains to an earlier reply by its ID, and the result is streamed through the same path as
     * respondStream.
     */
    public void continueConversationStream(String model, String input, String previousResponseId,
                                           StreamHandler handler) {
        ResponsesApi.Request req = ResponsesApi.Request.builder()
                .model(model)
                .input(input)
                .previousResponseId(previousResponseId)
                .build();
        respondStream(req, handler);
    }
}
