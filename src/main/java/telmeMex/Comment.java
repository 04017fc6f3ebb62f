/*
 * A comment with its body and an author read into a Creator; other JSON fields are skipped.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {

    @JsonProperty("id")
    public String id;
    @JsonProperty("body")
    public String body;
    @JsonProperty("author")
    public Creator author;

}
