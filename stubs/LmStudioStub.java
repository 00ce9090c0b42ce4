/*
 * Stand-in for LM Studio, the desktop host program that runs local models. It is not LM Studio and
 * runs no model: it answers only the endpoints that this project's clients call, with replies made
 * from the request's own text ("You said: ..."), so the program and the library can run here.
 *
 *   java -cp target/ixdavo-locallm.jar stubs/LmStudioStub.java [port] <model-id>...
 *
 * Port 1234 by default, on loopback only. With LM_API_KEY set, a request whose Authorization is not
 * "Bearer <that key>" gets 401. Streaming requests get one SSE event per word.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class LmStudioStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<String> models;
    private final String apiKey = System.getenv("LM_API_KEY");
    /** Input text of each stored exchange, by the id handed out for it. */
    private final Map<String, String> exchanges = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<String, Endpoint> posts = Map.of(
            "POST /v1/chat/completions", this::chatCompletions,
            "POST /v1/completions", this::completions,
            "POST /v1/embeddings", this::embeddings,
            "POST /api/v1/chat", this::nativeChat,
            "POST /v1/responses", this::responses);

    private interface Endpoint {
        void answer(HttpExchange ex, JsonNode body) throws IOException;
    }

    private LmStudioStub(List<String> models) {
        this.models = models;
    }

    public static void main(String[] args) throws IOException {
        int port = 1234;
        List<String> models = new ArrayList<>(Arrays.asList(args));
        if (!models.isEmpty() && models.get(0).matches("\\d+")) {
            port = Integer.parseInt(models.remove(0));
        }
        LmStudioStub stub = new LmStudioStub(models);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LM Studio stand-in on http://localhost:" + port + " with models " + models);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (apiKey != null && !("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                error(ex, 401, "Invalid API key", "invalid_api_key", null);
                return;
            }
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.equals("GET /v1/models")) {
                ArrayNode data = MAPPER.createArrayNode();
                models.forEach(id -> data.addObject().put("id", id).put("object", "model"));
                send(ex, 200, MAPPER.createObjectNode().put("object", "list").set("data", data));
                return;
            }
            Endpoint endpoint = posts.get(route);
            if (endpoint == null) {
                error(ex, 404, "Unexpected endpoint: " + route, "not_found", null);
                return;
            }
            JsonNode body;
            try {
                body = MAPPER.readTree(ex.getRequestBody());
            } catch (IOException e) {
                error(ex, 400, "Request body is not valid JSON", "invalid_json", null);
                return;
            }
            // Sampling settings such as temperature or max_tokens are never read anywhere in this
            // stub. They have no effect on any reply, unlike on a real server, where they shape
            // the generated output.
            String model = body == null ? null : body.path("model").asText(null);
            if (!models.contains(model)) {
                error(ex, 404, "Model not found: " + model, "model_not_found", "model");
                return;
            }
            endpoint.answer(ex, body);
        } finally {
            ex.close();
        }
    }

    private void chatCompletions(HttpExchange ex, JsonNode body) throws IOException {
        String text = "";
        // Only the last user message is echoed, and system, assistant and earlier user messages
        // are ignored. A real model reads the whole conversation.
        for (JsonNode message : body.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                text = message.path("content").asText();
            }
        }
        String reply = "You said: " + text;
        if (body.path("stream").asBoolean()) {
            stream(ex, reply, token -> {
                ObjectNode chunk = MAPPER.createObjectNode();
                chunk.putArray("choices").addObject().putObject("delta").put("content", token);
                return chunk;
            }, true);
            return;
        }
        // This object has no id or created field, unlike the chat completion object of an
        // OpenAI-compatible server, which carries both.
        ObjectNode out = MAPPER.createObjectNode().put("object", "chat.completion").put("model", body.path("model").asText());
        out.putArray("choices").addObject().put("index", 0).put("finish_reason", "stop")
                .putObject("message").put("role", "assistant").put("content", reply);
        send(ex, 200, usage(out, text, reply));
    }

    private void completions(HttpExchange ex, JsonNode body) throws IOException {
        String prompt = body.path("prompt").asText();
        String reply = "You said: " + prompt;
        if (body.path("stream").asBoolean()) {
            stream(ex, reply, token -> {
                ObjectNode chunk = MAPPER.createObjectNode();
                chunk.putArray("choices").addObject().put("text", token);
                return chunk;
            }, true);
            return;
        }
        ObjectNode out = MAPPER.createObjectNode().put("object", "text_completion").put("model", body.path("model").asText());
        out.putArray("choices").addObject().put("index", 0).put("text", reply).put("finish_reason", "stop");
        send(ex, 200, usage(out, prompt, reply));
    }

    /** The vector counts each letter a to z in the text. */
    private void embeddings(HttpExchange ex, JsonNode body) throws IOException {
        // An array input, which the OpenAI embeddings API accepts, gives empty text here because
        // Jackson's asText returns an empty string for container nodes. The vector then comes back
        // all zeros.
        String text = body.path("input").asText().toLowerCase();
        ObjectNode out = MAPPER.createObjectNode().put("object", "list").put("model", body.path("model").asText());
        ArrayNode vector = out.putArray("data").addObject().put("object", "embedding").put("index", 0).putArray("embedding");
        for (char c = 'a'; c <= 'z'; c++) {
            final char letter = c;
            vector.add((double) text.chars().filter(ch -> ch == letter).count());
        }
        out.putObject("usage").put("prompt_tokens", words(text)).put("total_tokens", words(text));
        send(ex, 200, out);
    }

    private void nativeChat(HttpExchange ex, JsonNode body) throws IOException {
        JsonNode input = body.path("input");
        String text = input.asText();
        int images = 0;
        if (input.isArray()) {
            List<String> texts = new ArrayList<>();
            for (JsonNode item : input) {
                if ("image".equals(item.path("type").asText())) {
                    images++;
                } else {
                    texts.add(item.path("content").asText());
                }
            }
            text = String.join(" ", texts);
        }
        String reply = continuation(ex, body, "You said: " + text + (images > 0 ? " (" + images + " image(s))" : ""));
        if (reply == null) {
            return;
        }
        if (body.path("stream").asBoolean()) {
            stream(ex, reply, token -> MAPPER.createObjectNode().put("type", "message.delta").put("content", token), false);
            return;
        }
        ObjectNode out = MAPPER.createObjectNode().put("model_instance_id", body.path("model").asText());
        out.putArray("output").addObject().put("type", "message").put("content", reply);
        out.putObject("stats").put("input_tokens", words(text)).put("total_output_tokens", words(reply));
        if (body.path("store").asBoolean(true)) {
            out.put("response_id", remember(text));
        }
        send(ex, 200, out);
    }

    private void responses(HttpExchange ex, JsonNode body) throws IOException {
        String text = body.path("input").asText();
        List<String> tools = new ArrayList<>();
        for (JsonNode tool : body.path("tools")) {
            tools.add(tool.path("name").asText(tool.path("function").path("name").asText(tool.path("type").asText())));
        }
        String reply = continuation(ex, body, "You said: " + text + (tools.isEmpty() ? "" : " (tools: " + String.join(", ", tools) + ")"));
        if (reply == null) {
            return;
        }
        if (body.path("stream").asBoolean()) {
            stream(ex, reply, token -> MAPPER.createObjectNode().put("type", "response.output_text.delta").put("delta", token), false);
            return;
        }
        ObjectNode out = MAPPER.createObjectNode().put("id", remember(text)).put("object", "response");
        ArrayNode output = out.putArray("output");
        String effort = body.path("reasoning").path("effort").asText(null);
        if (effort != null) {
            output.addObject().put("type", "reasoning").put("content", "Thinking with " + effort + " effort about: " + text);
        }
        output.addObject().put("type", "message").put("content", reply);
        out.putObject("usage").put("input_tokens", words(text)).put("output_tokens", words(reply))
                .put("total_tokens", words(text) + words(reply));
        send(ex, 200, out);
    }

    /** Adds the earlier turn to the reply, or sends an error and gives null for an unknown id. */
    private String continuation(HttpExchange ex, JsonNode body, String reply) throws IOException {
        String previousId = body.path("previous_response_id").asText(null);
        if (previousId == null) {
            return reply;
        }
        String earlier = exchanges.get(previousId);
        if (earlier == null) {
            error(ex, 400, "Unknown previous_response_id: " + previousId, "invalid_previous_response_id", "previous_response_id");
            return null;
        }
        return reply + " (earlier you said: " + earlier + ")";
    }

    private String remember(String text) {
        String id = "resp_" + nextId.getAndIncrement();
        exchanges.put(id, text);
        return id;
    }

    private static ObjectNode usage(ObjectNode out, String input, String reply) {
        out.putObject("usage").put("prompt_tokens", words(input)).put("completion_tokens", words(reply))
                .put("total_tokens", words(input) + words(reply));
        return out;
    }

    /**
     * Usage figures in this stub count whitespace-separated words. A real server counts tokens
     * with the model's tokenizer, so the numbers differ.
     */
    private static int words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /** One event per word; joined, the tokens give the reply. */
    private static void stream(HttpExchange ex, String reply, Function<String, JsonNode> event,
                               boolean doneSentinel) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        String[] tokens = reply.split("(?= )");
        for (String token : tokens) {
            out.write(("data: " + MAPPER.writeValueAsString(event.apply(token)) + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        if (doneSentinel) {
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void error(HttpExchange ex, int status, String message, String code, String param) throws IOException {
        ObjectNode error = MAPPER.createObjectNode();
        error.putObject("error").put("message", message).put("type", "invalid_request_error")
                .put("code", code).put("param", param);
        send(ex, status, error);
    }

    private static void send(HttpExchange ex, int status, JsonNode json) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(json);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
