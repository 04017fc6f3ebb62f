/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

import java.util.Objects;

/**
 * An attribute (column type) of a table, equal to another by its id. The host's flags are taken
 * and not read here.
 */
public class AttributeAdapter {

    public enum AttributeAdapterType { STRING }

    private final String id;
    private final String title;

    public AttributeAdapter(String id, String title, AttributeAdapterType type, boolean... flags) {
        this.id = id;
        this.title = title;
    }

    public AttributeAdapter(String title, AttributeAdapterType type, boolean tableAttribute, boolean objectAttribute) {
        this(title, title, type);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AttributeAdapter && Objects.equals(getId(), ((AttributeAdapter) obj).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
