/*
 * Holds only the name of a version; Jackson skips every other JSON field.
 */
package com.zalnono.shared.connector.jira.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Fixversion {

    @JsonProperty("name")
    public String name;

}
