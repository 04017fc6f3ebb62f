/*
 * The schema of a field as four strings, type, items, system and custom; Jackson skips any other
 * key.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Schema {

    @JsonProperty("type")
    public String type;
    @JsonProperty("items")
    public String items;
    @JsonProperty("system")
    public String system;
    @JsonProperty("custom")
    public String custom;

}
