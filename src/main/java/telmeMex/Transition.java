/*
 * A workflow transition with only its id and name; any other JSON keys are ignored.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Transition {

    @JsonProperty("id")
    public String id;
    @JsonProperty("name")
    public String name;

}
