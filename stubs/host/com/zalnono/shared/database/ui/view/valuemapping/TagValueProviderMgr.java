/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database.ui.view.valuemapping;

import com.zalnono.shared.database.ITableAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which attribute the user mapped to a table as its requirement text; the host sets it.
 */
public enum TagValueProviderMgr {
    INSTANCE;

    private final Map<ITableAdapter, String> mappings = new ConcurrentHashMap<>();

    public void setMappingAttr(ITableAdapter table, String attributeId) {
        mappings.put(table, attributeId);
    }

    public String getMappingAttr(ITableAdapter table) {
        return mappings.get(table);
    }
}
