/*
 * Holds a role and text content. Only user messages can be built in code, while responses fill
 * both fields through Jackson using the private constructor.
 */
package in.ixdavo.locallm.model.openai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One chat message, sent in a request and read back in a response choice. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMessage {

    @JsonProperty("role")
    private String role;

    /**
     * When content is null, the key is dropped rather than sent as null, because of the
     * class-level NON_NULL rule.
     */
    @JsonProperty("content")
    private String content;

    private ChatMessage() {}

    public static ChatMessage user(String content) {
        ChatMessage message = new ChatMessage();
        message.role = "user";
        message.content = content;
        return message;
    }

    public String getContent() {
        return content;
    }
}
