/*
 * Reads the native chat reply, ignoring unknown JSON properties on the response and on both nested
 * classes. The output is an ordered list of typed items. firstMessageContent scans it for the
 * first item whose type is "message" and returns that item's content. The nested Stats class holds
 * token counts and timing.
 */
package in.ixdavo.locallm.model.native_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Native chat response. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeChatResponse {

    @JsonProperty("model_instance_id")
    private String modelInstanceId;

    @JsonProperty("output")
    private List<OutputItem> output;

    @JsonProperty("stats")
    private Stats stats;

    @JsonProperty("response_id")
    private String responseId;

    /** First {@code type=="message"} content, or null. */
    public String firstMessageContent() {
        if (output == null) {
            return null;
        }
        // Takes the first message item even when its content is null, so [message(null),
        // message("hi")] gives null. ResponsesApi.Response.firstOutputText skips items with null
        // content instead.
        return output.stream()
                .filter(o -> "message".equals(o.getType()))
                .findFirst()
                .map(OutputItem::getContent)
                .orElse(null);
    }

    public String getModelInstanceId() {
        return modelInstanceId;
    }

    public List<OutputItem> getOutput() {
        return output;
    }

    public Stats getStats() {
        return stats;
    }

    public String getResponseId() {
        return responseId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OutputItem {
        @JsonProperty("type")
        private String type;

        @JsonProperty("content")
        private String content;

        @JsonProperty("tool")
        private String tool;

        /**
         * Declared as Object, so Jackson fills it with whatever maps, lists or scalar values the
         * JSON holds.
         */
        @JsonProperty("arguments")
        private Object arguments;

        /**
         * The item-level "output" key is stored here under a different name from the response's
         * own output list.
         */
        @JsonProperty("output")
        private String toolOutput;

        @JsonProperty("provider_info")
        private Object providerInfo;

        public String getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public String getTool() {
            return tool;
        }

        public Object getArguments() {
            return arguments;
        }

        public String getToolOutput() {
            return toolOutput;
        }

        public Object getProviderInfo() {
            return providerInfo;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Stats {
        /**
         * Primitive fields default to 0 when a key is missing, so a missing count reads as zero
         * rather than null.
         */
        @JsonProperty("input_tokens")
        private int inputTokens;

        @JsonProperty("total_output_tokens")
        private int totalOutputTokens;

        @JsonProperty("reasoning_output_tokens")
        private int reasoningOutputTokens;

        @JsonProperty("tokens_per_second")
        private double tokensPerSecond;

        @JsonProperty("time_to_first_token_seconds")
        private double timeToFirstTokenSeconds;

        public int getInputTokens() {
            return inputTokens;
        }

        public int getTotalOutputTokens() {
            return totalOutputTokens;
        }

        public int getReasoningOutputTokens() {
            return reasoningOutputTokens;
        }

        public double getTokensPerSecond() {
            return tokensPerSecond;
        }

        public double getTimeToFirstTokenSeconds() {
            return timeToFirstTokenSeconds;
        }
    }
}
