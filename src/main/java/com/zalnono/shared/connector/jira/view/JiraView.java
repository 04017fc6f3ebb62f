/*
 * The view keeps its table, its column list, a name and the communicator, and answers the host's
 * getters from them. isVisible and setFilter share the cached key set: setFilter clears it, and
 * the next isVisible rebuilds it through the communicator before any lookup.
 */
package com.zalnono.shared.connector.jira.view;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.zalnono.shared.connector.jira.impl.Filter;
import com.zalnono.shared.connector.jira.impl.FilteredIssues;
import com.zalnono.shared.connector.jira.impl.Issue;
import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IFilterAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.exception.ConnectionException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A named view over an issue table. Without a filter it shows every issue; with one, only the
 * issues that the filter's JQL returns, asked once and then kept.
 */
public class JiraView implements IViewAdapter {

    private final FilteredIssues table;
    private final List<IColumnAdapter> columns;
    private final String name;
    private final JiraCommunicator communicator;
    private Filter filter;
    /**
     * Keys of the issues the filter's query returned; null means not asked yet, and any filter
     * change resets it.
     */
    private Set<String> visibleKeys;

    public JiraView(FilteredIssues table, List<IColumnAdapter> columns, String name, JiraCommunicator communicator) {
        this.table = table;
        // The list is stored as passed, so addColumn also grows the caller's list, which therefore
        // must be mutable.
        this.columns = columns;
        this.name = name;
        this.communicator = communicator;
    }

    @Override
    public ITableAdapter getModule() {
        return table;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<? extends IColumnAdapter> getColumns() throws ConnectionException {
        return columns;
    }

    @Override
    public IFilterAdapter getFilter() throws ConnectionException {
        return filter;
    }

    @Override
    public void setFilter(IFilterAdapter filter) throws ConnectionException {
        // The cast accepts only Filter objects; any other IFilterAdapter throws
        // ClassCastException, and null removes the filter so every entry shows again.
        this.filter = (Filter) filter;
        this.visibleKeys = null;
    }

    @Override
    public void addColumn(IColumnAdapter column) throws ConnectionException {
        columns.add(column);
    }

    @Override
    public boolean isVisible(ITableEntryAdapter entry) throws ConnectionException {
        if (filter == null) return true;
        if (visibleKeys == null) {
            visibleKeys = new HashSet<>();
            // Runs the filter's JQL for this table; in the tests an in-progress view over five
            // issues keeps two keys, so two entries pass.
            for (ITableEntryAdapter issue : communicator.getIssuesForQuery(filter.jql, table, "")) {
                visibleKeys.add(((Issue) issue).key);
            }
        }
        return visibleKeys.contains(((Issue) entry).key);
    }

}
