/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;

public interface IViewAdapter {

    ITableAdapter getModule();

    String getName();

    List<? extends IColumnAdapter> getColumns() throws ConnectionException;

    IFilterAdapter getFilter() throws ConnectionException;

    void setFilter(IFilterAdapter filter) throws ConnectionException;

    void addColumn(IColumnAdapter column) throws ConnectionException;

    boolean isVisible(ITableEntryAdapter entry) throws ConnectionException;
}
