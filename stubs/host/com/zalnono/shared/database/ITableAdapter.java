/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;
import java.util.Set;

public interface ITableAdapter extends IDatabaseItemAdapter, IEditableAdapter {

    IViewAdapter getDefaultView2() throws ConnectionException;

    IViewAdapter getDefaultView() throws ConnectionException;

    List<? extends IViewAdapter> getViews() throws ConnectionException;

    List<AttributeAdapter> getTableEntryAttributes() throws ConnectionException;

    List<? extends ITableEntryAdapter> getEntries() throws ConnectionException;

    List<AttributeAdapter> getPrimaryAttribute() throws ConnectionException;

    AttributeAdapter getTableAttribute(String s) throws ConnectionException;

    String getURL() throws ConnectionException;

    boolean canDelete() throws ConnectionException;

    boolean deleteDatabaseItem(IDatabaseItemAdapter item) throws ConnectionException;

    Set<AttributeAdapter> getTableAttributes() throws ConnectionException;

    AttributeValueAdapter getTableAttributeValue(AttributeAdapter attribute) throws ConnectionException;

    boolean setTableAttributeValue(AttributeAdapter attribute, AttributeValueAdapter value) throws ConnectionException;

    boolean tableAttributeExists(String s) throws ConnectionException;

    boolean tableEntryAttributeExists(String s) throws ConnectionException;

    AttributeAdapter createAttribute(String s, AttributeAdapter.AttributeAdapterType type, boolean tableAttribute, boolean objectAttribute) throws ConnectionException;

    AttributeAdapter createAttribute(String s, AttributeAdapter.AttributeAdapterType type, boolean tableAttribute, boolean objectAttribute, List<Object> list) throws ConnectionException;

    boolean addEnumTypeValues(String s, List<Object> list) throws ConnectionException;

    boolean removeEnumTypeValues(String s, List<Object> list) throws ConnectionException;

    List<String> getEnumTypeValuesFromAttribute(AttributeAdapter attribute) throws ConnectionException;

    List<? extends ITableEntryAdapter> getTableEntriesByValue(AttributeAdapter attribute, AttributeValueAdapter value) throws ConnectionException;

    ITableEntryAdapter createTableEntry() throws ConnectionException;

    ITableEntryAdapter createTableEntry(Object o) throws ConnectionException;

    ITableEntryAdapter createTableEntryAt(int i) throws ConnectionException;

    ITableEntryAdapter createTableEntryAt(int i, Object o) throws ConnectionException;

    boolean deleteAttribute(AttributeAdapter attribute) throws ConnectionException;

    AttributeAdapter getTableEntryAttribute(String label) throws ConnectionException;

    boolean deleteTableEntry(ITableEntryAdapter entry) throws ConnectionException;

    boolean deleteTableEntryAt(int i) throws ConnectionException;

    boolean moveTableEntry(ITableEntryAdapter entry, int i) throws ConnectionException;

    List<String> getSystemTableEntryAttributeNames();

    List<? extends IFilterAdapter> getFilter() throws ConnectionException;

    boolean canWriteAttributeValue(AttributeAdapter attribute) throws ConnectionException;

    int getObjectsCount() throws ConnectionException;

    int getAttributesCount() throws ConnectionException;

    void forceReloadContent(boolean reload);

    boolean isReloadContentActivated();

    boolean canAddEntries();

    boolean canCreateEntries();

    boolean canCreateAttributes();

    List<? extends ITableAdapter> getVersions();

    IEntryTypes getChildEntryTypes(String parentObject);
}
