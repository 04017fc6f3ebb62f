/*
 * A fixed view over one table. It returns the table and the column list passed to the constructor,
 * always under the name "Default", with no filter.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IFilterAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;

public class AccessView implements IViewAdapter {


    private final ITableAdapter table;
    /**
     * Kept as the reference passed in, so getColumns returns that same list.
     */
    private final List<? extends IColumnAdapter> columns;

    public AccessView(ITableAdapter table, List<? extends IColumnAdapter> columns){
        this.table = table;
        this.columns = columns;
    }

    @Override
    public ITableAdapter getModule() {
        return table;
    }

    @Override
    public String getName() {
        return "Default";
    }

    @Override
    public List<? extends IColumnAdapter> getColumns() throws ConnectionException {
        return columns;
    }

    /**
     * No filter is ever stored: setFilter and addColumn ignore their arguments, and isVisible
     * accepts every entry. The view therefore always shows the whole table with the constructor's
     * columns.
     */
    @Override
    public IFilterAdapter getFilter() throws ConnectionException {
        return null;
    }

    @Override
    public void setFilter(IFilterAdapter iFilterAdapter) throws ConnectionException {

    }

    @Override
    public void addColumn(IColumnAdapter iColumnAdapter) throws ConnectionException {

    }

    @Override
    public boolean isVisible(ITableEntryAdapter iTableEntryAdapter) throws ConnectionException {
        return true;
    }

}
