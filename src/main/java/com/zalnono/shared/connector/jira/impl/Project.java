/*
 * Jackson builds a project through the annotated constructor, which passes its name and self link
 * up to the base item, and then fills the other declared properties from the same JSON. The issue
 * types start as an empty list, so a project read without them still answers getIssuetype, which
 * searches them by name. The database and communicator are set afterwards through setters, and
 * getDatabase gives the base class's callers the database set here.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.zalnono.shared.database.ADatabaseItemAdapter;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import telmeMex.ProjectComponents;

/**
 * A Jira project, the parent of its issue tables. An issue's status is read into this class too.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Project extends ADatabaseItemAdapter {

    @JsonProperty("id")
    public String id;
    @JsonProperty("key")
    public String key;
    @JsonProperty("self")
    public String self;
    @JsonProperty("description")
    public String description;
    @JsonProperty("components")
    public List<ProjectComponents> components;
    @JsonProperty("versions")
    public List<Fixversion> versions;
    /**
     * Read under either spelling, "issueTypes" or "issuetypes"; when neither key is present the
     * empty list stays.
     */
    @JsonProperty("issueTypes")
    @JsonAlias("issuetypes")
    public List<IssueType> issuetypes = new ArrayList<>();

    private JiraDatabase database;
    private JiraCommunicator communicator;

    @JsonCreator
    public Project(@JsonProperty("key") String key, @JsonProperty("name") String name, @JsonProperty("self") String self) {
        super(name, self, null);
        this.key = key;
        this.self = self;
    }

    public IssueType getIssuetype(String name) {
        for (IssueType issuetype : issuetypes) {
            // The first type whose name is equal, case-sensitively, wins; no match returns null.
            if (issuetype.name.equals(name)) return issuetype;
        }
        return null;
    }

    @Override
    public JiraDatabase getDatabase() {
        return database;
    }

    public void setDatabase(JiraDatabase database) {
        this.database = database;
    }

    public void setCommunicator(JiraCommunicator communicator) {
        this.communicator = communicator;
    }

}
