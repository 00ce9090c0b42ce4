/*
 * Holds the base URL and API key used to reach a local server, plus three fixed HTTP timeouts.
 * Instances are immutable and are made only through the builder. The builder starts from the
 * defaults, so a caller overrides just what differs, and defaults() equals an untouched builder.
 * The timeouts are constants shared by every instance, so the builder offers no setters for them.
 */
package in.ixdavo.locallm.config;

import java.time.Duration;

/**
 * Connection settings for a local LM Studio server.
 */
public final class LocalLmConfig {

    private static final String DEFAULT_BASE_URL = "http://localhost:1234";
    /**
     * A client built without a key sends this value as its bearer token, which the tests expect as
     * "Bearer lm-studio".
     */
    private static final String DEFAULT_API_KEY = "lm-studio";

    /**
     * The timeouts are fixed. The read timeout is long because a local model may take minutes to
     * answer.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration READ_TIMEOUT = Duration.ofMinutes(5);
    private static final Duration WRITE_TIMEOUT = Duration.ofSeconds(30);

    private final String baseUrl;
    private final String apiKey;

    private LocalLmConfig(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    public static LocalLmConfig defaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Duration getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    public Duration getReadTimeout() {
        return READ_TIMEOUT;
    }

    public Duration getWriteTimeout() {
        return WRITE_TIMEOUT;
    }

    public static final class Builder {
        // A field left unset keeps its default.
        private String baseUrl = DEFAULT_BASE_URL;
        private String apiKey = DEFAULT_API_KEY;

        private Builder() {}

        /**
         * No check is made here, so null or blank values pass unchanged into build().
         */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public LocalLmConfig build() {
            return new LocalLmConfig(baseUrl, apiKey);
        }
    }
}
