/*
 * Progress and total as read by Jackson, both kept as strings rather than numbers.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Progress {

    @JsonProperty("progress")
    public String progress;
    @JsonProperty("total")
    public String total;

}
