/*
 * Reads only the choices array of a chat completion reply and gives back the first choice's
 * message text. Other fields and any later choices are ignored, as the client test with two
 * choices shows.
 */
package in.ixdavo.locallm.model.openai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** OpenAI-compatible chat completion response. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatCompletionResponse {

    @JsonProperty("choices")
    private List<Choice> choices;

    /** Content of {@code choices[0].message}, or null when there is none. */
    public String firstContent() {
        if (choices == null || choices.isEmpty() || choices.get(0).message == null) {
            return null;
        }
        return choices.get(0).message.getContent();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Choice {
        @JsonProperty("message")
        private ChatMessage message;
    }
}
