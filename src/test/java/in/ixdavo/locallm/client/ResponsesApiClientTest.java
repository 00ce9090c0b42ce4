/*
 * Checks the responses endpoint client: plain replies, continuing by previous response id, a
 * reasoning effort option, tool definitions and streamed output. Every call posts to the same path
 * and differs only in its JSON body. The shared reply puts a reasoning item and a message without
 * content ahead of the real message. The tests therefore show that text comes from the first
 * message that has content.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.model.responses.ResponsesApi;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ResponsesApiClientTest extends MockServerTest {

    /**
     * Unlike the native client, this client passes over a message item with no content instead of
     * returning null.
     */
    private static final String RESPONSE = "{\"id\":\"resp_2\",\"object\":\"response\",\"output\":["
            + "{\"type\":\"reasoning\",\"content\":\"thinking\"},{\"type\":\"message\"},"
            + "{\"type\":\"message\",\"content\":\"Hi!\"}],"
            + "\"usage\":{\"input_tokens\":1,\"output_tokens\":1,\"total_tokens\":2}}";

    @Test
    void respondReturnsFirstMessageTextPastOtherItems() throws Exception {
        enqueueJson(200, RESPONSE);

        String reply = client.responses().respond("qwen", "hello");

        assertEquals(json("{\"model\":\"qwen\",\"input\":\"hello\"}"), takeJson("POST", "/v1/responses"));
        assertEquals("Hi!", reply);
    }

    @Test
    void continueConversationSendsPreviousResponseId() throws Exception {
        enqueueJson(200, RESPONSE);

        ResponsesApi.Response response = client.responses().continueConversation("qwen", "and then?", "resp_1");

        assertEquals(json("{\"model\":\"qwen\",\"input\":\"and then?\",\"previous_response_id\":\"resp_1\"}"),
                takeJson("POST", "/v1/responses"));
        assertEquals("resp_2", response.getId());
        // Usage is read from total_tokens, which is 2 in this reply.
        assertEquals(2, response.getUsage().getTotalTokens());
    }

    @Test
    void respondWithReasoningSendsEffort() throws Exception {
        enqueueJson(200, RESPONSE);

        String reply = client.responses().respondWithReasoning("qwen", "why?", "high");

        assertEquals(json("{\"model\":\"qwen\",\"input\":\"why?\",\"reasoning\":{\"effort\":\"high\"}}"),
                takeJson("POST", "/v1/responses"));
        assertEquals("Hi!", reply);
    }

    @Test
    void respondWithToolsSendsTools() throws Exception {
        enqueueJson(200, RESPONSE);
        // Tools are plain maps sent as given, so any JSON shape the server accepts can be passed.
        List<Object> tools = List.of(Map.of("type", "function", "name", "get_weather"));

        ResponsesApi.Response response = client.responses().respondWithTools(
                ResponsesApi.Request.builder().model("qwen").input("weather?").tools(tools).build());

        assertEquals(json("{\"model\":\"qwen\",\"input\":\"weather?\",\"tools\":[{\"type\":\"function\",\"name\":\"get_weather\"}]}"),
                takeJson("POST", "/v1/responses"));
        assertEquals("Hi!", response.firstOutputText());
    }

    @Test
    void streamsDeliverOutputTextDeltas() throws Exception {
        // Only response.output_text.delta events give tokens, read from their delta key; created
        // and completed events add nothing.
        String[] events = {"{\"type\":\"response.created\"}", "{\"type\":\"response.output_text.delta\",\"delta\":\"Hel\"}",
                "{\"type\":\"response.output_text.delta\",\"delta\":\"lo\"}", "{\"type\":\"response.completed\"}"};
        enqueueEvents(events);
        enqueueEvents(events);

        Streamed first = stream(handler -> client.responses().respondStream("qwen", "hi", handler));
        Streamed next = stream(handler -> client.responses().continueConversationStream("qwen", "more", "resp_1", handler));

        // No temperature is added on this endpoint, unlike the native streaming helpers.
        assertEquals(json("{\"model\":\"qwen\",\"input\":\"hi\",\"stream\":true}"), takeJson("POST", "/v1/responses"));
        assertEquals(json("{\"model\":\"qwen\",\"input\":\"more\",\"stream\":true,\"previous_response_id\":\"resp_1\"}"),
                takeJson("POST", "/v1/responses"));
        for (Streamed result : List.of(first, next)) {
            assertEquals(List.of("Hel", "lo"), result.tokens);
            assertEquals("Hello", result.fullText);
        }
    }
}
