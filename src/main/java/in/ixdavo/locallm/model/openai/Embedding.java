/*
 * Sends one text to the embeddings endpoint and reads the first vector back. Request.of is the
 * only way to build a request and fails on a blank model. The response keeps just the data array
 * and returns data[0].embedding, or null when data is missing or empty.
 */
package in.ixdavo.locallm.model.openai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Embedding models (POST /v1/embeddings), both request and response side.
 */
public final class Embedding {

    private Embedding() {}

    /** Embedding request for a single input text. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Request {

        @JsonProperty("model")
        private String model;

        @JsonProperty("input")
        private String input;

        private Request() {}

        public static Request of(String model, String text) {
            if (model == null || model.isBlank()) {
                throw new IllegalArgumentException("model is required");
            }
            Request r = new Request();
            r.model = model;
            // The text is not checked, so a null text leaves the input key out entirely.
            r.input = text;
            return r;
        }
    }

    /** Embedding response. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {

        @JsonProperty("data")
        private List<Data> data;

        /** Vector of {@code data[0]}, or null when there is none. */
        public List<Double> firstVector() {
            // The list is returned as parsed, for example [0.5,-1.0,2.0] in the tests; an entry
            // without embedding also gives null.
            return data == null || data.isEmpty() ? null : data.get(0).embedding;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Data {
            @JsonProperty("embedding")
            private List<Double> embedding;
        }
    }
}
