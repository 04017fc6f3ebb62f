/*
 * Keeps only the watch count, as a string; Jackson ignores other keys.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Watches {

    @JsonProperty("watchCount")
    public String watchCount;

}
