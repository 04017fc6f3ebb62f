/*
 * Describes one Jira field as Jackson reads it from JSON, and is also a STRING attribute, so it
 * can be used wherever the database layer expects an attribute. The JSON "key" and "name" go
 * through the creator constructor, the flags and lists bind to public fields, and unknown
 * properties are skipped. The id, which equals and getId rely on, starts out equal to the key.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.database.AttributeAdapter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import telmeMex.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Field extends AttributeAdapter {


    public String id;

    public String name;

    public String key;

    @JsonProperty("required")
    public boolean required;


    @JsonProperty("hasDefaultValue")
    public boolean hasDefaultValue;

    @JsonProperty("custom")
    public boolean custom;

    @JsonProperty("orderable")
    public boolean orderable;

    @JsonProperty("navigable")
    public boolean navigable;

    @JsonProperty("searchable")
    public boolean searchable;

    @JsonProperty("schema")
    public Schema schema;

    @JsonProperty("clausesNames")
    public List<String> clausesNames;

    @JsonProperty("operations")
    public List<String> operations;

    @JsonProperty("allowedValues")
    public List<Jiraobject> allowedValues;

    @JsonProperty("autoCompleteUrl")
    public String autoCompleteUrl;


    /**
     * The superclass gets the key as id and the name as title, and both id and key here start as
     * the key.
     */
    @JsonCreator
    protected Field(@JsonProperty("key") String key, @JsonProperty("name") String name) {
        super(key, name, AttributeAdapterType.STRING, true, false, false, true);
        id = key;
        this.key = key;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getId(){
        return id;
    }

    /**
     * Two fields are equal when their ids match, whatever their names. Anything that is not a
     * Field is compared by the superclass.
     */
    @Override
    public boolean equals(Object obj) {
        if( obj instanceof Field){
            Field field = (Field) obj;
            return field.id.equals(this.id);
        }
        return super.equals(obj);
    }

    /**
     * Fills id or key only while it is still null. With key "A" already set, setKey("B") keeps
     * "A".
     */
    public void setKey(String newKey){
        this.id = this.id==null? newKey : id;
        this.key = this.key==null? newKey : key;
    }

}
