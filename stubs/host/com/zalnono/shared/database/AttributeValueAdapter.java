/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

public class AttributeValueAdapter {

    private final Object value;
    private final AttributeAdapter attribute;

    public AttributeValueAdapter(Object value, AttributeAdapter attribute) {
        this.value = value;
        this.attribute = attribute;
    }

    public AttributeValueAdapter(Object value) {
        this(value, null);
    }

    public Object getValue() {
        return value;
    }
}
