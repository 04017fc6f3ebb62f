/*
 * Maps one project component from its JSON object with Jackson. Unknown keys are skipped; a
 * missing key leaves its field null, or false for the boolean.
 */
package telmeMex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectComponents {

    @JsonProperty("id")
    public String id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("description")
    public String description;
    /**
     * lead, assignee and realAssignee are all read into the same nested type.
     */
    @JsonProperty("lead")
    public Lead lead;
    @JsonProperty("project")
    public String project;
    @JsonProperty("projectId")
    public String projectId;
    @JsonProperty("self")
    public String self;
    @JsonProperty("assigneeType")
    public String assigneeType;
    /**
     * Jackson matches names case-sensitively by default, so projectid and projectId fill separate
     * fields.
     */
    @JsonProperty("projectid")
    public String projectID;
    @JsonProperty("assignee")
    public Lead assignee;
    @JsonProperty("realAssigneeType")
    public String realAssigneeType;
    @JsonProperty("realAssignee")
    public Lead realAssignee;
    @JsonProperty("isAssigneeTypeValid")
    public boolean isAssigneeTypeValid;


}
