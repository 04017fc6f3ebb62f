/*
 * Holds just the id and name of a server object; Jackson skips the other JSON fields.
 */
package com.zalnono.shared.connector.jira.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Jiraobject {

    @JsonProperty("id")
    public String id;
    @JsonProperty("name")
    public String name;

}
