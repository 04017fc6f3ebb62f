package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.database.IFilterAdapter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A saved filter or a board's quick filter: its JQL selects the issues of a view.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filter implements IFilterAdapter {

    @JsonProperty("id")
    public String id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("jql")
    public String jql;

}
