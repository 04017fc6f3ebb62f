/*
 * Jackson fills an issue from one element of a search page; the host then reads its cells through
 * getAttributeValue, which builds a new value object on each call.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One issue, a row of its table: the key answers the "issuekey" column, the fields every other.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue implements ITableEntryAdapter {

    @JsonProperty("id")
    public String id;
    @JsonProperty("key")
    public String key;
    @JsonProperty("self")
    public String self;
    @JsonProperty("fields")
    public Fields fields;

    /**
     * Not read from JSON; only setTable writes it.
     */
    private ITableAdapter table;

    public void setTable(ITableAdapter table) {
        this.table = table;
    }

    @Override
    public AttributeValueAdapter getAttributeValue(AttributeAdapter attribute) {
        // Matched by the attribute's id, not its title; the tests show Fields answering an unknown
        // id such as "nothing" with an empty value.
        if (attribute.getId().equals("issuekey")) {
            return new AttributeValueAdapter(key, attribute);
        }
        return fields.getAttributeValue(attribute);
    }

}
