/*
 * An attachment as Jackson reads it: size is kept as text, not a number, and content holds what
 * the server sends under that key.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {

    @JsonProperty("id")
    public String id;
    @JsonProperty("filename")
    public String filename;
    @JsonProperty("size")
    public String size;
    @JsonProperty("mimeType")
    public String mimeType;
    @JsonProperty("content")
    public String content;

}
