/*
 * JSON body of a native chat call, built through a builder that checks the two required fields and
 * copies everything else unchanged. Optional settings are wrapper types that stay null until they
 * are set, and NON_NULL inclusion leaves them out, so the server gets only what the caller chose.
 * The input is held as Object so that it is written either as a plain string or as an array of
 * InputItem objects.
 */
package in.ixdavo.locallm.model.native_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Native chat request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeChatRequest {

    @JsonProperty("model")
    private String model;

    /** Either a String prompt or {@code List<InputItem>}. */
    @JsonProperty("input")
    private Object input;

    @JsonProperty("system_prompt")
    private String systemPrompt;

    @JsonProperty("previous_response_id")
    private String previousResponseId;

    /**
     * Boxed rather than boolean, so an unset flag stays null and is left out of the JSON instead
     * of being sent as false.
     */
    @JsonProperty("store")
    private Boolean store;

    @JsonProperty("stream")
    private Boolean stream;

    @JsonProperty("integrations")
    private List<Object> integrations;

    /**
     * Wrapper types here too: a primitive 0.0 would always be written, because NON_NULL drops only
     * nulls.
     */
    @JsonProperty("temperature")
    private Double temperature;

    @JsonProperty("max_tokens")
    private Integer maxTokens;

    @JsonProperty("top_p")
    private Double topP;

    /**
     * Private, so every instance comes from Builder.build, which enforces the required fields.
     */
    private NativeChatRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public String getModel() {
        return model;
    }

    public Object getInput() {
        return input;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public String getPreviousResponseId() {
        return previousResponseId;
    }

    public Boolean getStore() {
        return store;
    }

    public Boolean getStream() {
        return stream;
    }

    public List<Object> getIntegrations() {
        return integrations;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Double getTopP() {
        return topP;
    }

    public static final class Builder {
        private String model;
        /**
         * Either overload of input writes this one field, so the last input call replaces any
         * earlier String or list.
         */
        private Object input;
        private String systemPrompt;
        private String previousResponseId;
        private Boolean store;
        private Boolean stream;
        private List<Object> integrations;
        private Double temperature;
        private Integer maxTokens;
        private Double topP;

        private Builder() {}

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder input(String input) {
            this.input = input;
            return this;
        }

        public Builder input(List<InputItem> items) {
            this.input = items;
            return this;
        }

        public Builder systemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        public Builder previousResponseId(String id) {
            this.previousResponseId = id;
            return this;
        }

        /**
         * The primitive argument is autoboxed, so once this is called the field is non-null and is
         * written even when false.
         */
        public Builder store(boolean store) {
            this.store = store;
            return this;
        }

        public Builder stream(boolean stream) {
            this.stream = stream;
            return this;
        }

        /**
         * Keeps the caller's list reference as it is, and build passes that same reference to the
         * request.
         */
        public Builder integrations(List<Object> integrations) {
            this.integrations = integrations;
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

        public Builder topP(double topP) {
            this.topP = topP;
            return this;
        }

        /**
         * Rejects a null, empty or whitespace-only model (isBlank) and a null input. An empty
         * string or empty list is accepted as input, unlike ResponsesApi.Request.Builder, which
         * also rejects blank input.
         */
        public NativeChatRequest build() {
            if (model == null || model.isBlank()) {
                throw new IllegalArgumentException("model is required");
            }
            if (input == null) {
                throw new IllegalArgumentException("input is required");
            }
            // Values are copied into a new instance, so later builder calls leave a built request
            // unchanged, but the integrations list is shared.
            NativeChatRequest r = new NativeChatRequest();
            r.model = model;
            r.input = input;
            r.systemPrompt = systemPrompt;
            r.previousResponseId = previousResponseId;
            r.store = store;
            r.stream = stream;
            r.integrations = integrations;
            r.temperature = temperature;
            r.maxTokens = maxTokens;
            r.topP = topP;
            return r;
        }
    }
}
