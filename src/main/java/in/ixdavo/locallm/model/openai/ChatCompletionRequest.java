/*
 * Builds the JSON body for an OpenAI-style chat completion call. The builder gathers a required
 * model, an ordered message list and optional sampling options. build() checks the model and
 * copies the list, so later builder changes never alter a request already built. Null fields are
 * left out when serialized, so a request with only a model and messages becomes just those two
 * keys, as the client tests expect.
 */
package in.ixdavo.locallm.model.openai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** OpenAI-compatible chat completion request (POST /v1/chat/completions). */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatCompletionRequest {

    @JsonProperty("model")
    private String model;

    @JsonProperty("messages")
    private List<ChatMessage> messages;

    /** Options are boxed so that NON_NULL leaves out any option never set on the builder. */
    @JsonProperty("temperature")
    private Double temperature;

    /**
     * The client's streaming path sends -1 here when the caller left it unset, as the streaming
     * test shows.
     */
    @JsonProperty("max_tokens")
    private Integer maxTokens;

    /**
     * There is no getter for stream, so it reaches the server only through serialization.
     */
    @JsonProperty("stream")
    private Boolean stream;

    private ChatCompletionRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public String getModel() {
        return model;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public static final class Builder {
        private String model;
        /**
         * build() copies this list, so one builder can produce several requests, each seeing the
         * messages added so far.
         */
        private final List<ChatMessage> messages = new ArrayList<>();
        private Double temperature;
        private Integer maxTokens;
        private Boolean stream;

        private Builder() {}

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        /** Adds one message after those already given. */
        public Builder message(ChatMessage message) {
            this.messages.add(message);
            return this;
        }

        /** Replaces the messages given so far. */
        public Builder messages(List<ChatMessage> messages) {
            this.messages.clear();
            // A null list throws NullPointerException only after the earlier messages have already
            // been cleared.
            this.messages.addAll(messages);
            return this;
        }

        public Builder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder maxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder stream(boolean stream) {
            this.stream = stream;
            return this;
        }

        public ChatCompletionRequest build() {
            // Blank means empty or whitespace only, so "  " is rejected; an empty message list is
            // not checked and still builds.
            if (model == null || model.isBlank()) {
                throw new IllegalArgumentException("model is required");
            }
            ChatCompletionRequest r = new ChatCompletionRequest();
            r.model = model;
            r.messages = new ArrayList<>(messages);
            r.temperature = temperature;
            r.maxTokens = maxTokens;
            r.stream = stream;
            return r;
        }
    }
}
