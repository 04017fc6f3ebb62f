/*
 * Holds string constants whose values are the JSON keys for issue and project fields in the
 * server's REST data. Being static final Strings set from literals, they are compile-time
 * constants copied into each class that uses them, so a changed value only takes effect once those
 * classes are recompiled.
 */
package namespaces;

public class IssueFieldNames {
    public static final String ISSUEAGGREGATEPROGRESS = "aggregateprogress";
    public static final String ISSUEASSIGNEE = "assignee";
    public static final String ISSUEATTACHMENT = "attachment";
    public static final String ISSUECREATIONDATE = "created";
    public static final String ISSUECREATOR = "creator";
    public static final String ISSUEDUEDATE = "duedate";
    public static final String ISSUEFIELDDESCRIPTION = "description";
    public static final String ISSUEFIELDSUMMARY = "summary";
    /**
     * Unlike the other values this one is camel case; JSON keys match by exact case, so the
     * spelling must stay as written.
     */
    public static final String ISSUEFIXVERSIONS = "fixVersions";
    public static final String ISSUEID = "id";
    public static final String ISSUEKEY = "issuekey";
    public static final String ISSUELABELS = "labels";
    public static final String ISSUEORIGINALESTIMATE = "timeoriginalestimate";
    public static final String ISSUEPRIORITY = "priority";
    public static final String ISSUEPROGRESS = "progress";
    public static final String ISSUEPROJECT = "project";
    public static final String ISSUEREPORTER = "reporter";
    public static final String ISSUERESOLUTION = "resolution";
    public static final String ISSUESTATUS = "status";
    public static final String ISSUETYPE = "issuetype";
    public static final String ISSUEUPDATED = "updated";
    public static final String PROJECTCOMPONENTS = "components";
    public static final String PROJECTVERSIONS = "versions";
}
