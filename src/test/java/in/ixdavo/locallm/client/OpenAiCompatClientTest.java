/*
 * Covers the OpenAI-compatible client: model listing, chat, streamed chat, embeddings and text
 * completion, each against one canned reply. Each test checks the method, path and exact JSON body
 * sent, then the value the helper extracts. The streaming tests show which defaults the client
 * adds and how SSE chunks become tokens, up to the [DONE] marker.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.model.openai.ChatCompletionRequest;
import in.ixdavo.locallm.model.openai.ChatMessage;
import in.ixdavo.locallm.model.openai.Completion;
import in.ixdavo.locallm.model.openai.ModelListResponse;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class OpenAiCompatClientTest extends MockServerTest {

    @Test
    void listsModels() throws Exception {
        enqueueJson(200, "{\"object\":\"list\",\"data\":[{\"id\":\"qwen\",\"object\":\"model\"},{\"id\":\"llama\"}]}");

        List<ModelListResponse.ModelInfo> models = client.openAi().getModels();

        // A GET sends no body, so takeJson gives null here.
        assertNull(takeJson("GET", "/v1/models"));
        assertEquals(List.of("qwen", "llama"), models.stream().map(ModelListResponse.ModelInfo::getId).toList());
    }

    @Test
    void chatSendsOneUserMessageAndReturnsFirstChoice() throws Exception {
        // A second choice is included to show that only the first choice's content is returned.
        enqueueJson(200, "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"Hi!\"}},"
                + "{\"message\":{\"content\":\"other\"}}]}");

        String reply = client.openAi().chat("qwen", "hello");

        // The plain helper sends no temperature or max_tokens, only the model and one user
        // message.
        assertEquals(json("{\"model\":\"qwen\",\"messages\":[{\"role\":\"user\",\"content\":\"hello\"}]}"),
                takeJson("POST", "/v1/chat/completions"));
        assertEquals("Hi!", reply);
    }

    @Test
    void chatStreamDeliversTokensInOrderWithStreamingDefaults() throws Exception {
        // The first chunk carries only a role and adds no token, and the [DONE] line ends the
        // stream without being delivered as a token.
        enqueueEvents("{\"choices\":[{\"delta\":{\"role\":\"assistant\"}}]}",
                "{\"choices\":[{\"delta\":{\"content\":\"Hel\"}}]}",
                "{\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}",
                "[DONE]");
        ChatCompletionRequest request = ChatCompletionRequest.builder()
                .model("qwen").message(ChatMessage.user("hi")).build();

        Streamed result = stream(handler -> client.openAi().chatStream(request, handler));

        // The request set no options, yet the client adds temperature 0.7, max_tokens -1 and
        // stream:true before sending.
        assertEquals(json("{\"model\":\"qwen\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}],"
                + "\"temperature\":0.7,\"max_tokens\":-1,\"stream\":true}"), takeJson("POST", "/v1/chat/completions"));
        assertEquals(List.of("Hel", "lo"), result.tokens);
        assertEquals("Hello", result.fullText);
    }

    @Test
    void embedReturnsFirstVector() throws Exception {
        // The response models ignore extra keys such as object and index.
        enqueueJson(200, "{\"object\":\"list\",\"data\":[{\"index\":0,\"embedding\":[0.5,-1.0,2.0]}]}");

        List<Double> vector = client.openAi().embed("nomic", "some text");

        assertEquals(json("{\"model\":\"nomic\",\"input\":\"some text\"}"), takeJson("POST", "/v1/embeddings"));
        assertEquals(List.of(0.5, -1.0, 2.0), vector);
    }

    @Test
    void completeReturnsFirstText() throws Exception {
        enqueueJson(200, "{\"choices\":[{\"index\":0,\"text\":\" a time\"}]}");

        String text = client.openAi().complete("qwen", "once upon");

        assertEquals(json("{\"model\":\"qwen\",\"prompt\":\"once upon\"}"), takeJson("POST", "/v1/completions"));
        assertEquals(" a time", text);
    }

    @Test
    void completeStreamKeepsTemperatureAndDeliversText() throws Exception {
        enqueueEvents("{\"choices\":[{\"text\":\" a\"}]}", "{\"choices\":[{\"text\":\" time\"}]}", "[DONE]");
        // A caller-set temperature of 0.2 must survive unchanged, with only stream:true added.
        Completion.Request request = Completion.Request.builder()
                .model("qwen").prompt("once upon").temperature(0.2).build();

        Streamed result = stream(handler -> client.openAi().completeStream(request, handler));

        assertEquals(json("{\"model\":\"qwen\",\"prompt\":\"once upon\",\"temperature\":0.2,\"stream\":true}"),
                takeJson("POST", "/v1/completions"));
        // Completion chunks carry text directly in choices[0].text, so " a" and " time" join into
        // " a time".
        assertEquals(List.of(" a", " time"), result.tokens);
        assertEquals(" a time", result.fullText);
    }
}
