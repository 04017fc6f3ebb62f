/*
 * Holds the "fields" part of a Jira issue as Jackson deserializes it, and turns a requested
 * attribute into a display value. Known properties bind to public fields, and every other property
 * lands in a private map through the any-setter. getAttributeValue picks the branch matching the
 * attribute id and reduces nested objects to one name, key or string. If no branch applies, it
 * looks in the map and finally returns an empty value.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.exception.ConnectionException;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import interfacedDatacollection.Resolution;

import java.util.HashMap;
import java.util.List;

import telmeMex.Attachment;
import telmeMex.Creator;
import telmeMex.Priority;
import telmeMex.Progress;
import telmeMex.Watches;

/**
 * Unknown properties still do not fail deserialization, because the any-setter below takes every
 * property that has no matching field.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class Fields {

    public Issue parent;
    /**
     * Filled only by putCustomField. Keys are JSON property names, values are the raw deserialized
     * objects, and null values are stored as well.
     */
    private HashMap<String, Object> customfields = new HashMap<String, Object>();

    @JsonProperty("issuetype")
    public IssueType issuetype;

    @JsonProperty("timespent")
    public String timespent;

    @JsonProperty("timeoriginalestimate")
    public String timeoriginalestimate;

    @JsonProperty("description")
    public String description;

    @JsonProperty("project")
    public Project project;

    @JsonProperty("aggregatetimespent")
    public String aggregatetimespent;

    @JsonProperty("resolution")
    public Resolution resolution;

    @JsonProperty("aggregatetimeestimate")
    public String aggregatetimeestimate;

    @JsonProperty("resolutiondate")
    public String resolutiondate;

    @JsonProperty("workratio")
    public String workratio;

    @JsonProperty("summary")
    public String summary;

    @JsonProperty("lastViewed")
    public String lastViewed;

    @JsonProperty("watches")
    public Watches watches;

    @JsonProperty("creator")
    public Creator creator;

    @JsonProperty("created")
    public String created;

    @JsonProperty("reporter")
    public Creator reporter;

    @JsonProperty("priority")
    public Priority priority;

    @JsonProperty("labels")
    public List<String> labels;

    @JsonProperty("environment")
    public String environment;

    @JsonProperty("timeestimate")
    public String timeestimate;

    @JsonProperty("aggregatetimeoriginalestimate")
    public String aggregatetimeoriginalestimate;

    @JsonProperty("duedate")
    public String duedate;

    @JsonProperty("progress")
    public Progress progress;

    @JsonProperty("assignee")
    public Creator assignee;

    @JsonProperty("updated")
    public String updated;

    /**
     * Status is read as a Project object, and getAttributeValue uses only its getName().
     */
    @JsonProperty("status")
    public Project status;

    @JsonProperty("attachment")
    public List<Attachment> attachment;

    @JsonProperty("fixVersions")
    public List<Fixversion> fixVersions;

    /**
     * Collects properties without a dedicated field (e.g. custom fields) into the custom field map
     * @param key
     * @param value
     */
    @JsonAnySetter
    public void putCustomField(String key, Object value) {
        customfields.put(key, value);
    }

    /**
     * sets the parent field of the Issue
     * @param parent (Issue) Rest-Object of the parent
     */
    @JsonProperty("parent")
    public void setParent(Issue parent) throws ConnectionException{
        this.parent = parent;
    }

    /**
     * Extracts the value from the Fields-Object for the Attribute id you want
     * @param attribute
     * @return AttributeValue
     */
    AttributeValueAdapter getAttributeValue(AttributeAdapter attribute) {
        // Ids are checked in order and the first matching branch wins. A branch guarded by a null
        // check falls through when its field is null, so a null assignee ends in the custom-field
        // lookup and then the empty value.
        if(attribute.getId().equals("description")) {
            return new AttributeValueAdapter(this.description, attribute);
        }
        if(attribute.getId().equals("summary")) {
            return new AttributeValueAdapter(this.summary, attribute);
        }
        // Each name is followed by ", ", so versions "1.0" and "2.0" give "1.0, 2.0, ".
        if(attribute.getId().equals("fixVersions") && fixVersions!=null) {
            String allFixVersionNames = "";
            for (Fixversion fixversion : fixVersions) {
                allFixVersionNames += fixversion.name + ", ";
            }
            return new AttributeValueAdapter(allFixVersionNames, attribute);
        }
        if(attribute.getId().equals("labels") && labels!=null) {
            // List.toString gives the bracketed form, so labels a and b give "[a, b]".
            return new AttributeValueAdapter(this.labels.toString(), attribute);
        }
        if(attribute.getId().equals("status") && status!=null) {
            return new AttributeValueAdapter(this.status.getName(), attribute);
        }
        if(attribute.getId().equals("issuetype") && issuetype!=null) {
            return new AttributeValueAdapter(this.issuetype.name, attribute);
        }
        if(attribute.getId().equals("priority") && priority!= null) {
            return new AttributeValueAdapter(this.priority.name, attribute);
        }
        if(attribute.getId().equals("project") && project!=null) {
            return new AttributeValueAdapter(this.project.key, attribute);
        }
        // Components and versions have no dedicated field, so they come from the custom-field map
        // and are passed on as the raw object rather than a string.
        if(attribute.getId().equals("components") && customfields.get("components")!=null) {
            return new AttributeValueAdapter(customfields.get("components"), attribute);
        }
        if(attribute.getId().equals("assignee") && assignee!= null) {
            return new AttributeValueAdapter(this.assignee.displayName, attribute);
        }
        if(attribute.getId().equals("versions") && customfields.get("versions")!= null) {
            return new AttributeValueAdapter(customfields.get("versions"), attribute);
        }
        if(attribute.getId().equals("attachment") && attachment!= null) {
            String attachments = "";
            // Filenames are appended with no separator, so "a.txt" and "b.png" give "a.txtb.png".
            for (Attachment attach : attachment) {
                attachments += attach.filename;
            }
            return new AttributeValueAdapter(attachments, attribute);
        }
        if(attribute.getId().equals("creator") && creator!= null) {
            return new AttributeValueAdapter(this.creator.displayName, attribute);
        }
        // The created, duedate, updated and timeoriginalestimate branches have no null guard, so a
        // missing value still returns here, wrapping null.
        if(attribute.getId().equals("created") ) {
            return new AttributeValueAdapter(this.created, attribute);
        }
        if(attribute.getId().equals("reporter") && reporter!= null) {
            return new AttributeValueAdapter(this.reporter.displayName, attribute);
        }
        if(attribute.getId().equals("duedate") ) {
            return new AttributeValueAdapter(this.duedate, attribute);
        }
        if(attribute.getId().equals("updated") ) {
            return new AttributeValueAdapter(this.updated, attribute);
        }
        if(attribute.getId().equals("timeoriginalestimate") ) {
            return new AttributeValueAdapter(this.timeoriginalestimate, attribute);
        }
        if(attribute.getId().equals("resolution") && resolution!=null){
            return new AttributeValueAdapter(resolution.description, attribute);
        }
        // A key that is present with a null value is treated like a missing key and falls through.
        if(customfields.containsKey(attribute.getId())) {
            if( customfields.get(attribute.getId()) != null){
                return new AttributeValueAdapter(customfields.get(attribute.getId()).toString(), attribute);
            }
        }
        // This fallback uses the one-argument constructor, so the returned value carries no
        // attribute.
        return new AttributeValueAdapter("");
    }

}
