/*
 * Holds a board's id and name as Jackson reads them; the database and communicator are not in the
 * JSON and come in only through the two setters.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Board {

    @JsonProperty("id")
    public String id;
    @JsonProperty("name")
    public String name;

    private JiraDatabase database;
    private JiraCommunicator communicator;

    public void setDatabase(JiraDatabase database) {
        this.database = database;
    }

    public void setCommunicator(JiraCommunicator communicator) {
        this.communicator = communicator;
    }

}
