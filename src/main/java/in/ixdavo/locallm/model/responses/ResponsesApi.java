/*
 * Request and reply types for the Responses API, grouped as nested classes inside a holder that
 * cannot be instantiated. A caller builds a Request, whose builder requires a non-blank model and
 * input. The reply arrives either whole as a Response or as a series of StreamEvents. In that
 * series, delta events carry text fragments and the completed event can carry the final Response
 * in result. Response.firstOutputText returns the first non-null message content from the output
 * list.
 */
package in.ixdavo.locallm.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Responses API models (both request and response side).
 */
public final class ResponsesApi {

    /**
     * Private constructor: the outer class only groups the nested types.
     */
    private ResponsesApi() {}

    /** Responses API request. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Request {

        @JsonProperty("model")
        private String model;

        /**
         * A String only, unlike the native request, which also accepts a list of input items.
         */
        @JsonProperty("input")
        private String input;

        /**
         * Boxed, so an unset value is left out by NON_NULL rather than sent as false.
         */
        @JsonProperty("stream")
        private Boolean stream;

        @JsonProperty("reasoning")
        private Reasoning reasoning;

        @JsonProperty("previous_response_id")
        private String previousResponseId;

        @JsonProperty("tools")
        private List<Object> tools;

        /**
         * Private, so requests come only from Builder.build after validation.
         */
        private Request() {}

        public static Builder builder() {
            return new Builder();
        }

        public String getModel() {
            return model;
        }

        public String getInput() {
            return input;
        }

        public Boolean getStream() {
            return stream;
        }

        public Reasoning getReasoning() {
            return reasoning;
        }

        public String getPreviousResponseId() {
            return previousResponseId;
        }

        public List<Object> getTools() {
            return tools;
        }

        public static final class Builder {
            private String model;
            private String input;
            private Boolean stream;
            private Reasoning reasoning;
            private String previousResponseId;
            private List<Object> tools;

            private Builder() {}

            public Builder model(String model) {
                this.model = model;
                return this;
            }

            public Builder input(String input) {
                this.input = input;
                return this;
            }

            /**
             * Autoboxed here, so after this call the flag is always written, even when false.
             */
            public Builder stream(boolean stream) {
                this.stream = stream;
                return this;
            }

            public Builder reasoning(Reasoning reasoning) {
                this.reasoning = reasoning;
                return this;
            }

            public Builder previousResponseId(String id) {
                this.previousResponseId = id;
                return this;
            }

            /**
             * Stores the caller's list reference, and build passes that same reference to the
             * request.
             */
            public Builder tools(List<Object> tools) {
                this.tools = tools;
                return this;
            }

            /**
             * Model and input must both be non-blank: null, "" or "  " throws
             * IllegalArgumentException before any instance is created.
             */
            public Request build() {
                if (model == null || model.isBlank()) {
                    throw new IllegalArgumentException("model is required");
                }
                if (input == null || input.isBlank()) {
                    throw new IllegalArgumentException("input is required");
                }
                // Copies the values, so changing the builder afterwards leaves a built request as
                // it is, apart from the shared tools list.
                Request r = new Request();
                r.model = model;
                r.input = input;
                r.stream = stream;
                r.reasoning = reasoning;
                r.previousResponseId = previousResponseId;
                r.tools = tools;
                return r;
            }
        }
    }

    /** Reasoning configuration (effort level). */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reasoning {

        /**
         * The effort string is passed through without checking, so any value the caller sets is
         * sent as it is.
         */
        @JsonProperty("effort")
        private String effort;

        /**
         * The no-argument constructor and the setter let Jackson fill the object when reading
         * JSON; the one-argument constructor sets effort directly.
         */
        public Reasoning() {}

        public Reasoning(String effort) {
            this.effort = effort;
        }

        public String getEffort() {
            return effort;
        }

        public void setEffort(String effort) {
            this.effort = effort;
        }
    }

    /** Full Responses API response. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {

        @JsonProperty("id")
        private String id;

        @JsonProperty("object")
        private String object;

        @JsonProperty("output")
        private List<OutputItem> output;

        @JsonProperty("usage")
        private Usage usage;

        /** Content of the first message-type item with non-null content, or null. */
        public String firstOutputText() {
            if (output == null) {
                return null;
            }
            // Filters before findFirst, so message items with null content are skipped:
            // [message(null), message("a")] gives "a". When nothing matches, the result is null.
            return output.stream()
                    .filter(o -> "message".equals(o.getType()) && o.getContent() != null)
                    .map(OutputItem::getContent)
                    .findFirst()
                    .orElse(null);
        }

        public String getId() {
            return id;
        }

        public String getObject() {
            return object;
        }

        public List<OutputItem> getOutput() {
            return output;
        }

        public Usage getUsage() {
            return usage;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class OutputItem {
            @JsonProperty("type")
            private String type;

            @JsonProperty("content")
            private String content;

            public String getType() {
                return type;
            }

            public String getContent() {
                return content;
            }
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Usage {
            /**
             * Primitive fields read as 0 when the usage object leaves a key out.
             */
            @JsonProperty("input_tokens")
            private int inputTokens;

            @JsonProperty("output_tokens")
            private int outputTokens;

            /**
             * Taken as the JSON sends it; it is not computed from the input and output counts.
             */
            @JsonProperty("total_tokens")
            private int totalTokens;

            public int getInputTokens() {
                return inputTokens;
            }

            public int getOutputTokens() {
                return outputTokens;
            }

            public int getTotalTokens() {
                return totalTokens;
            }
        }
    }

    /** A single streaming event from the Responses API. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StreamEvent {

        @JsonProperty("type")
        private String type;

        @JsonProperty("delta")
        private String delta;

        /**
         * Null whenever the event JSON has no result key, so check isCompleted or test for null
         * before reading it.
         */
        @JsonProperty("result")
        private Response result;

        public String getType() {
            return type;
        }

        public String getDelta() {
            return delta;
        }

        public Response getResult() {
            return result;
        }

        /**
         * Each check calls equals on the literal, so a null type makes all three checks false, and
         * a type string not listed matches none of them.
         */
        public boolean isCreated() {
            return "response.created".equals(type);
        }

        public boolean isDelta() {
            return "response.output_text.delta".equals(type);
        }

        public boolean isCompleted() {
            return "response.completed".equals(type);
        }
    }
}
