/*
 * Builds one HttpEngine from a config and gives it to three API clients, so they share the same
 * HTTP client, mapper and auth settings. The create overloads differ only in the config they use.
 */
package in.ixdavo.locallm.client;

import in.ixdavo.locallm.config.LocalLmConfig;

/**
 * Facade for interacting with a local LM Studio server.
 */
public class LocalLmClient implements AutoCloseable {

    private final HttpEngine engine;
    private final OpenAiCompatClient openAi;
    private final NativeApiClient nativeApi;
    private final ResponsesApiClient responses;

    private LocalLmClient(LocalLmConfig config) {
        this.engine = new HttpEngine(config);
        this.openAi = new OpenAiCompatClient(engine);
        this.nativeApi = new NativeApiClient(engine);
        this.responses = new ResponsesApiClient(engine);
    }

    public static LocalLmClient create() {
        return new LocalLmClient(LocalLmConfig.defaults());
    }

    public static LocalLmClient create(LocalLmConfig config) {
        return new LocalLmClient(config);
    }

    public static LocalLmClient create(String baseUrl) {
        return new LocalLmClient(LocalLmConfig.builder().baseUrl(baseUrl).build());
    }

    public OpenAiCompatClient openAi() {
        return openAi;
    }

    public NativeApiClient nativeApi() {
        return nativeApi;
    }

    public ResponsesApiClient responses() {
        return responses;
    }

    @Override
    public void close() {
        // shutdown() lets callbacks already submitted finish but accepts no new ones. evictAll
        // then closes the pooled connections that are idle.
        engine.rawClient().dispatcher().executorService().shutdown();
        engine.rawClient().connectionPool().evictAll();
    }
}
