/*
 * One entry in a native chat input list, created only through the two factories. A text item has
 * type "message" and content; an image item has type "image" and a data URL. NON_NULL inclusion
 * leaves out whichever field is unset, so a text item is written as type and content only.
 */
package in.ixdavo.locallm.model.native_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Input message item (text or image data URL). */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputItem {

    @JsonProperty("type")
    private String type;

    @JsonProperty("content")
    private String content;

    @JsonProperty("data_url")
    private String dataUrl;

    /**
     * Private, so every item comes from text or image with its type set to match.
     */
    private InputItem() {}

    public static InputItem text(String content) {
        InputItem item = new InputItem();
        item.type = "message";
        item.content = content;
        return item;
    }

    public static InputItem image(String dataUrl) {
        InputItem item = new InputItem();
        item.type = "image";
        item.dataUrl = dataUrl;
        return item;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getDataUrl() {
        return dataUrl;
    }
}
