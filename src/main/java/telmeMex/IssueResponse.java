package telmeMex;

import com.zalnono.shared.connector.jira.impl.Issue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of a search: the paging numbers are skipped, only the issues are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueResponse {

    @JsonProperty("issues")
    public List<Issue> issues;

}
