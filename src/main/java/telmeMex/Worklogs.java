/*
 * One work log entry: its id, the time spent as the server's text, and its comment.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Worklogs {

    @JsonProperty("id")
    public String id;
    @JsonProperty("timeSpent")
    public String timeSpent;
    @JsonProperty("comment")
    public String comment;

}
