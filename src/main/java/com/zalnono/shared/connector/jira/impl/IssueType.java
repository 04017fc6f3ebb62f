package com.zalnono.shared.connector.jira.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueType {

    @JsonProperty("id")
    public String id;
    @JsonProperty("name")
    public String name;
    /**
     * Filled by JiraCommunicator.getFieldsFor from createmeta, where "fields" is an object, so it
     * is not read from JSON.
     */
    @JsonIgnore
    public Set<Field> fields;

}
