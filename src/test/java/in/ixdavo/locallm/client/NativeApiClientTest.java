/*
 * Checks the native chat endpoint client against canned replies. The tests cover the JSON body
 * each helper sends, how it picks the reply text, how it reads token stats and response ids, and
 * how streaming events become tokens. The shared reply puts a reasoning item before the message
 * item, so the tests confirm the message is chosen. Bodies are compared as JSON trees, so key
 * order does not matter.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.model.native_api.InputItem;
import in.ixdavo.locallm.model.native_api.NativeChatRequest;
import in.ixdavo.locallm.model.native_api.NativeChatResponse;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class NativeApiClientTest extends MockServerTest {

    /**
     * The reasoning item comes first, so taking output[0] would give "thinking" rather than the
     * expected "Hi!".
     */
    private static final String RESPONSE = "{\"model_instance_id\":\"qwen\",\"output\":["
            + "{\"type\":\"reasoning\",\"content\":\"thinking\"},{\"type\":\"message\",\"content\":\"Hi!\"}],"
            + "\"stats\":{\"input_tokens\":3,\"total_output_tokens\":7},\"response_id\":\"resp_2\"}";

    @Test
    void chatIsNotStoredAndReturnsFirstMessageContent() throws Exception {
        enqueueJson(200, RESPONSE);

        String reply = client.nativeApi().chat("qwen", "hello");

        // The plain string helper sends store:false, while the builder form below sends no store
        // key.
        assertEquals(json("{\"model\":\"qwen\",\"input\":\"hello\",\"store\":false}"), takeJson("POST", "/api/v1/chat"));
        assertEquals("Hi!", reply);
    }

    @Test
    void chatReturnsNullWhenFirstMessageHasNoContent() throws Exception {
        // The first message item lacks content, and the expected null shows the helper does not
        // move on to the later "late" item.
        enqueueJson(200, "{\"output\":[{\"type\":\"message\"},{\"type\":\"message\",\"content\":\"late\"}]}");

        assertNull(client.nativeApi().chat("qwen", "hello"));
    }

    @Test
    void chatRequestReadsStats() throws Exception {
        enqueueJson(200, RESPONSE);

        NativeChatResponse response = client.nativeApi().chat(NativeChatRequest.builder()
                .model("qwen").input("hello").systemPrompt("Be brief.").build());

        assertEquals(json("{\"model\":\"qwen\",\"input\":\"hello\",\"system_prompt\":\"Be brief.\"}"),
                takeJson("POST", "/api/v1/chat"));
        // Stats come from input_tokens and total_output_tokens in the reply.
        assertEquals(3, response.getStats().getInputTokens());
        assertEquals(7, response.getStats().getTotalOutputTokens());
    }

    @Test
    void continueThreadSendsPreviousResponseId() throws Exception {
        enqueueJson(200, RESPONSE);

        NativeChatResponse response = client.nativeApi().continueThread("qwen", "and then?", "resp_1");

        assertEquals(json("{\"model\":\"qwen\",\"input\":\"and then?\",\"previous_response_id\":\"resp_1\"}"),
                takeJson("POST", "/api/v1/chat"));
        assertEquals("resp_2", response.getResponseId());
    }

    @Test
    void chatMultimodalSendsTextAndImageItems() throws Exception {
        enqueueJson(200, RESPONSE);

        NativeChatResponse response = client.nativeApi().chatMultimodal("qwen",
                List.of(InputItem.text("What is this?"), InputItem.image("data:image/png;base64,AAAA")));

        assertEquals(json("{\"model\":\"qwen\",\"input\":[{\"type\":\"message\",\"content\":\"What is this?\"},"
                + "{\"type\":\"image\",\"data_url\":\"data:image/png;base64,AAAA\"}]}"), takeJson("POST", "/api/v1/chat"));
        assertEquals("Hi!", response.firstMessageContent());
    }

    @Test
    void streamsDeliverMessageDeltas() throws Exception {
        // Only message.delta events give tokens; the start event and the reasoning delta "hmm" are
        // dropped, leaving tokens "Hel", "lo" and full text "Hello".
        String[] events = {"{\"type\":\"chat.start\"}", "{\"type\":\"message.delta\",\"content\":\"Hel\"}",
                "{\"type\":\"reasoning.delta\",\"content\":\"hmm\"}", "{\"type\":\"message.delta\",\"content\":\"lo\"}"};
        enqueueEvents(events);
        // The same events are queued twice because each stream call consumes one reply.
        enqueueEvents(events);

        Streamed first = stream(handler -> client.nativeApi().chatStream("qwen", "hi", handler));
        Streamed next = stream(handler -> client.nativeApi().continueThreadStream("qwen", "more", "resp_1", handler));

        // Both streaming helpers add stream:true and a temperature of 0.7 that the caller never
        // gave.
        assertEquals(json("{\"model\":\"qwen\",\"input\":\"hi\",\"stream\":true,\"temperature\":0.7}"),
                takeJson("POST", "/api/v1/chat"));
        assertEquals(json("{\"model\":\"qwen\",\"input\":\"more\",\"previous_response_id\":\"resp_1\","
                + "\"stream\":true,\"temperature\":0.7}"), takeJson("POST", "/api/v1/chat"));
        for (Streamed result : List.of(first, next)) {
            assertEquals(List.of("Hel", "lo"), result.tokens);
            assertEquals("Hello", result.fullText);
        }
    }
}
