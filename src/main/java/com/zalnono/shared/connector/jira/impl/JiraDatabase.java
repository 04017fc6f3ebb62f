package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.database.ADatabaseAdapter;

/**
 * The connector's database: carries the events to the host and knows the table open in it.
 */
public class JiraDatabase extends ADatabaseAdapter {

    private FilteredIssues actualTable;

    /**
     * Records the table that the user has open; the one open before it, if another, is cleaned up.
     */
    public void setActualTable(FilteredIssues table) {
        if (actualTable != null && actualTable != table) {
            actualTable.cleanUp();
        }
        actualTable = table;
    }

}
