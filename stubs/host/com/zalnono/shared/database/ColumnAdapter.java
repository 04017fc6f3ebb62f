/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

public class ColumnAdapter implements IColumnAdapter {

    private final String title;
    private final AttributeAdapter attribute;

    public ColumnAdapter(String title, AttributeAdapter attribute, int width) {
        this.title = title;
        this.attribute = attribute;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public AttributeAdapter getAttribute() {
        return attribute;
    }
}
