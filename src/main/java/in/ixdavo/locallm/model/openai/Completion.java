/*
 * Groups the request and response shapes for plain text completion; the outer class is never
 * instantiated. The request builder takes a model, a prompt, and optional temperature and stream
 * flags. It rejects a blank model at build time and leaves null fields out when serialized. The
 * response keeps only its choices and returns the first choice's text, or null when choices are
 * missing or empty.
 */
package in.ixdavo.locallm.model.openai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Text completion models (POST /v1/completions), both request and response side.
 */
public final class Completion {

    private Completion() {}

    /** Text completion request. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Request {

        @JsonProperty("model")
        private String model;

        @JsonProperty("prompt")
        private String prompt;

        /**
         * This is boxed so an unset temperature drops out of the JSON; the streaming test shows a
         * set 0.2 kept next to stream:true.
         */
        @JsonProperty("temperature")
        private Double temperature;

        @JsonProperty("stream")
        private Boolean stream;

        private Request() {}

        public static Builder builder() {
            return new Builder();
        }

        public String getModel() {
            return model;
        }

        public String getPrompt() {
            return prompt;
        }

        public Double getTemperature() {
            return temperature;
        }

        public static final class Builder {
            private String model;
            private String prompt;
            private Double temperature;
            private Boolean stream;

            private Builder() {}

            public Builder model(String model) {
                this.model = model;
                return this;
            }

            public Builder prompt(String prompt) {
                this.prompt = prompt;
                return this;
            }

            /**
             * This takes a primitive, so once set on a builder the value cannot be cleared back to
             * null; the same holds for stream.
             */
            public Builder temperature(double temperature) {
                this.temperature = temperature;
                return this;
            }

            public Builder stream(boolean stream) {
                this.stream = stream;
                return this;
            }

            public Request build() {
                // The prompt is not checked, so a null prompt just leaves the prompt key out.
                if (model == null || model.isBlank()) {
                    throw new IllegalArgumentException("model is required");
                }
                Request r = new Request();
                r.model = model;
                r.prompt = prompt;
                r.temperature = temperature;
                r.stream = stream;
                return r;
            }
        }
    }

    /** Text completion response. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {

        @JsonProperty("choices")
        private List<Choice> choices;

        /** Text of {@code choices[0]}, or null when there is none. */
        public String firstText() {
            // A choice that exists but has no text also yields null, through the field itself, so
            // {"choices":[{}]} gives null.
            return choices == null || choices.isEmpty() ? null : choices.get(0).text;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Choice {
            @JsonProperty("text")
            private String text;
        }
    }
}
