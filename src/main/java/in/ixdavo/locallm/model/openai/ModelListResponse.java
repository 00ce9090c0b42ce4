/*
 * Maps the model listing reply to its data array, with each entry reduced to its id. getData
 * returns null when the reply has no data key.
 */
package in.ixdavo.locallm.model.openai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Response of GET /v1/models. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelListResponse {

    @JsonProperty("data")
    private List<ModelInfo> data;

    public List<ModelInfo> getData() {
        return data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ModelInfo {
        @JsonProperty("id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
