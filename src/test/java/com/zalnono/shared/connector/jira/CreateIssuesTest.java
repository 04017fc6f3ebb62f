/*
 * The tests drive issue creation end to end: mapping connects, loads the first project's fields
 * and turns key/value pairs into a field map, create hands that map to createIssues under one test
 * id, and found searches by summary to read the result back. Each test then compares cell values
 * or the connector's messages with what it expects. mapping must run before create, since it sets
 * the communicator and project fields that create reads.
 */
package com.zalnono.shared.connector.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.zalnono.shared.connector.jira.impl.Field;
import com.zalnono.shared.connector.jira.impl.Issue;
import com.zalnono.shared.connector.jira.impl.IssueType;
import com.zalnono.shared.connector.jira.impl.Project;
import com.zalnono.shared.database.AttributeAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * createIssues as the host calls it: a field mapping per test id, link infos and attachments. Each
 * issue gets its own summary, so that a search finds just it.
 */
class CreateIssuesTest extends JiraTestBase {

    /**
     * JUnit gives each test a fresh temporary directory for the attachment files.
     */
    @TempDir
    Path dir;

    private JiraCommunicator communicator;
    private Project sd;

    private Map<Field, String> mapping(String issueType, String... keysAndValues) throws Exception {
        communicator = connected();
        sd = communicator.getProjects(true).get(0);
        // Fills each issue type's field set, which the lookup below reads; without this call that
        // set stays null.
        communicator.getFieldsFor(sd);
        Map<Field, String> mapping = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = keysAndValues[i];
            // A key that the issue type lacks makes get() throw NoSuchElementException, so the
            // test fails during setup; an odd number of arguments fails the same way.
            mapping.put(sd.getIssuetype(issueType).fields.stream().filter(f -> f.key.equals(key)).findFirst().get(), keysAndValues[i + 1]);
        }
        return mapping;
    }

    private void create(String issueType, String testId, Map<String, String> links, Map<Field, String> mapping) throws Exception {
        IssueType type = sd.getIssuetype(issueType);
        // Both maps are keyed by the same test id, which the connector puts into its messages, as
        // the T-4 case shows.
        communicator.createIssues(Map.of(testId, links), sd, type, Map.of(testId, mapping));
    }

    private List<Issue> found(String summary) throws Exception {
        // The summary goes between single quotes in the JQL; no table is passed, and the empty
        // suffix adds no field restriction to the search.
        return (List<Issue>) communicator.getIssuesForQuery("summary = '" + summary + "'", null, "");
    }

    private static String value(Issue issue, String attribute) {
        // Builds a throwaway string attribute whose id and title are both the given key, since the
        // id selects the cell.
        return String.valueOf(issue.getAttributeValue(new AttributeAdapter(attribute, attribute, AttributeAdapter.AttributeAdapterType.STRING)).getValue());
    }

    @Test
    void createsAnIssueWithItsValuesLinksAndAttachments() throws Exception {
        Path log = Files.writeString(dir.resolve("run.log"), "all green");
        Path shot = Files.writeString(dir.resolve("screen.txt"), "pixels");
        // The attachment value joins two absolute paths with CRLF, one file per line; the date
        // field gets yyyy-mm-dd and the datetime field the full form with offset.
        Map<Field, String> mapping = mapping("Task", "summary", "Checkout works", "labels", "regression", "priority", "High",
                "customfield_10010", "2.5", "duedate", "2027-01-15", "customfield_10011", "2027-01-15T10:00:00.000+0100",
                "customfield_10012", "System", "assignee", "bob", "fixVersions", "2.0", "attachment", log + "\r\n" + shot);
        // The link infos name an existing issue key and three link phrases joined by ";;".
        create("Task", "T-1", Map.of("SD-1", "blocks;;relates to;;duplicates"), mapping);

        Issue created = found("Checkout works").get(0);
        String[][] expected = {{"labels", "[regression]"}, {"priority", "High"}, {"customfield_10010", "2.5"}, {"duedate", "2027-01-15"},
                {"customfield_10011", "2027-01-15T10:00:00.000+0100"}, {"assignee", "Bob Baker"}, {"fixVersions", "2.0, "},
                {"attachment", "run.logscreen.txt"}, {"reporter", "Alice Archer"}};
        for (String[] cell : expected) {
            assertEquals(cell[1], value(created, cell[0]), cell[0]);
        }
        assertTrue(value(created, "customfield_10012").contains("name=System"));
        // two of the three link types are known: "blocks" and "relates to"
        String links = value(found("Login fails after password reset").get(0), "issuelinks");
        // Splitting on "key=" plus the new key gives one more part than there are matches, so 2
        // means two links point at the new issue.
        assertEquals(2, links.split("key=" + created.key).length - 1, links);
        assertTrue(links.contains("name=Blocks") && links.contains("name=Relates"), links);
        assertEquals(List.of(), msgService.getMsgs());
    }

    @Test
    void aRequiredArrayValueReachesTheServer() throws Exception {
        create("Bug", "T-2", Map.of(), mapping("Bug", "summary", "Cart is empty", "components", "Frontend"));
        assertEquals(1, communicator.getIssuesForQuery("components = Frontend AND summary = 'Cart is empty'", null, "").size());
    }

    @Test
    void wrongOptionalValuesAreLeftOutWithAMessage() throws Exception {
        // Each optional value is wrong in its own way: an unknown option, a disallowed priority, a
        // non-number, two badly formatted dates and a missing file.
        create("Task", "T-3", Map.of(), mapping("Task", "summary", "Odd values", "customfield_10012", "Nope", "priority", "Urgent",
                "customfield_10010", "many", "duedate", "15.01.2027", "customfield_10011", "tomorrow", "attachment", "/no/such/file.txt"));
        Issue created = found("Odd values").get(0);
        // Both lists are sorted before comparing, so the order in which the connector checks
        // fields does not matter.
        assertEquals(List.of("Value: Nope for field Test Level was ignored.",
                "Value: Urgent was not allowed. Default value for field Priority was set.",
                "Incorrect number value was ignored for the field: Story Points",
                "Incorrect date format. Format must be yyyy-mm-dd. Not set field: Due Date",
                "Incorrect datetime format. Format must be yyyy-MM-dd'T'HH:mm:ss.SSSZ. Not set field: Test Date",
                "Filepath must be absolut. File /no/such/file.txt was not found, no attachment added to " + created.key).stream().sorted().toList(),
                msgService.getMsgs().stream().sorted().toList());
        assertEquals("", value(created, "priority"));
        assertEquals("", value(created, "customfield_10010"));
    }

    @Test
    void aWrongOrMissingRequiredValueCreatesNoIssue() throws Exception {
        // An option outside the allowed values stops creation; two messages are left, the second
        // reporting a null response.
        create("Bug", "T-4", Map.of(), mapping("Bug", "summary", "Wrong component", "components", "Nope"));
        assertEquals(List.of("Missing or incorrect Required field value. No Issue was created for Test with ID:T-4; required field: Component/s; Value: Nope",
                "Problem while exporting, response was: null"), msgService.getMsgs());
        assertTrue(found("Wrong component").isEmpty());

        // With an empty required value, the first message carries the server's response text,
        // which names the required field.
        create("Bug", "T-5", Map.of(), mapping("Bug", "summary", "No component", "components", ""));
        assertTrue(msgService.getMsgs().get(0).startsWith("Problem while exporting, response was: "), msgService.getMsgs().toString());
        assertTrue(msgService.getMsgs().get(0).contains("Component/s is required."));
        assertTrue(found("No component").isEmpty());
    }
}
