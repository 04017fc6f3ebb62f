/*
 * Same shape as Creator: a user's name and display name, other JSON fields ignored.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Lead {

    @JsonProperty("name")
    public String name;
    @JsonProperty("displayName")
    public String displayName;

}
