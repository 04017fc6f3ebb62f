/*
 * A FilteredIssues made for a whole project; the constructor passes all its arguments through
 * unchanged and adds true as the last one.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;

/**
 * The issue table of a whole project.
 */
public class ProjectTable extends FilteredIssues {

    public ProjectTable(String name, String uniqueID, Project project, JiraCommunicator jiraCommunicator, String jiraQuery) {
        super(name, uniqueID, project, jiraCommunicator, jiraQuery, true);
    }

}
