/*
 * Runs the restclient2 command-line mains and read calls against a Jira replacement started once
 * per class from the seed file stubs/jira/data.json. The setup must set the jira.* system
 * properties before Registration.setServerConnection, and every test then reuses
 * Registration.context together with the one shared HttpClient. The server stays up across all
 * tests, so the issue that the write main creates remains on it for the later tests. Expected
 * lists are compared with List.equals, so both their contents and their order come from the seed
 * data.
 */
package restclient2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.connector.jira.impl.Issue;
import com.zalnono.shared.connector.jira.impl.Project;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import jirastub.JiraServer;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command-line tools and read calls against the Jira replacement, pointed at it through the
 * jira.* settings before Registration is first used.
 */
class RestClientTest {

    /**
     * Started in pointAtJira and stopped in stopJira, so one server serves every test of the
     * class.
     */
    private static JiraServer jira;
    /**
     * Built without credentials, because each call takes its login from the context passed with
     * it; the wrong-password test reuses this client with its own context.
     */
    private static final HttpClient client = HttpClientBuilder.create().build();

    @BeforeAll
    static void pointAtJira() throws Exception {
        // Port 0 is passed, and the real port is read back with getPort for jira.port below.
        jira = JiraServer.start(0, "stubs/jira/data.json");
        System.setProperty("jira.protocol", "http");
        System.setProperty("jira.host", "localhost");
        System.setProperty("jira.port", String.valueOf(jira.getPort()));
        System.setProperty("jira.user", "alice");
        System.setProperty("jira.password", "secret");
        // Must come after the properties above, since the connection is set up from them.
        Registration.setServerConnection();
    }

    @AfterAll
    static void stopJira() {
        jira.stop();
    }

    /**
     * Swaps System.out for an auto-flushing in-memory stream while main runs and restores it in
     * finally, even if main throws. Because System.out is global, anything another thread prints
     * meanwhile also lands in the returned text.
     */
    private static String printed(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void theReadMainPrintsSdAndTheWriteMainCreatesAnIssue() throws Exception {
        // Only checks that the printed JSON contains a project key of SD somewhere.
        assertTrue(printed(() -> assertDoesNotThrow(() -> RestClientJiraRead.main(new String[0]))).contains("\"key\":\"SD\""));
        String written = printed(() -> assertDoesNotThrow(() -> RestClientJiraWrite.main(new String[0])));
        // (?s) lets .* span line breaks, and the greedy leading .* makes the last "key":"X-n" pair
        // win, so output with "key":"SD-1" and later "key":"SD-4" gives SD-4. If nothing matches,
        // replaceAll returns the whole output, which then becomes the key looked up below.
        String key = written.replaceAll("(?s).*\"key\":\"([A-Z]+-\\d+)\".*", "$1");
        // Reads the new issue back, so the summary sent by the write main must match this text
        // exactly.
        assertEquals("testing an automated method", RestClientJiraRead.getASpecificIssueFromAProject(client, Registration.context, key).fields.summary);
    }

    @Test
    void projectsTheirVersionsAndComponents() throws Exception {
        Project sd = RestClientJiraRead.getSingleProject(client, Registration.context, "SD");
        assertEquals("Service Desk", sd.getName());
        assertEquals(List.of("Task", "Bug"), sd.issuetypes.stream().map(t -> t.name).collect(Collectors.toList()));
        assertEquals(List.of("SD", "WEB"), RestClientJiraRead.getAllProjects(client, Registration.context).stream().map(p -> p.key).collect(Collectors.toList()));
        assertEquals(List.of("1.0", "2.0"), RestClientJiraRead.getAllVersionsOfProject(client, Registration.context, "SD").stream()
                .map(Project::getName).collect(Collectors.toList()));
        assertEquals(List.of("Backend", "Frontend"), RestClientJiraRead.getComponentsFromAProject(client, Registration.context, "SD").stream()
                .map(c -> c.name).collect(Collectors.toList()));
    }

    @Test
    void issuesAndWhatHangsOnThem() throws Exception {
        assertEquals(List.of("SD-1", "SD-2"), keys(RestClientJiraRead.getAllIssuesFromAProject(client, Registration.context, "SD")));
        // The assigned list includes SD-3, which the SD listing above does not contain, so the two
        // calls filter differently.
        assertEquals(List.of("SD-1", "SD-3"), keys(RestClientJiraRead.getAllIssuesAssignedToTheUser(client, Registration.context, "SD", 20)));
        Issue sd2 = RestClientJiraRead.getASpecificIssueFromAProject(client, Registration.context, "SD-2");
        assertEquals("Export report as PDF", sd2.fields.summary);
        assertEquals("In Progress", sd2.fields.status.getName());
        assertEquals("layout.txt", sd2.fields.attachment.get(0).filename);
        assertEquals("text/plain", RestClientJiraRead.getAttachment(client, Registration.context, "10600").mimeType);
        assertEquals(List.of("In Progress", "Done"), RestClientJiraRead.getTransitionsFromIssue(client, Registration.context, "SD-1").stream()
                .map(t -> t.name).collect(Collectors.toList()));
        // Joining with no separator means this equals the expected text only if SD-1 has exactly
        // one comment.
        assertEquals("Alice Archer: Seen again today.", RestClientJiraRead.getCommentsFromIssue(client, Registration.context, "SD-1").stream()
                .map(c -> c.author.displayName + ": " + c.body).collect(Collectors.joining()));
        // Only the first worklog is checked.
        assertEquals("1h", RestClientJiraRead.getWorklogsFromIssue(client, Registration.context, "SD-1").get(0).timeSpent);
    }

    @Test
    void issueTypesFieldsAndFilters() throws Exception {
        assertEquals(List.of("Task", "Bug"), RestClientJiraRead.getIssueTypesFromServer(client, Registration.context).stream()
                .map(t -> t.name).collect(Collectors.toList()));
        // Passes if any one field pairs this display name with this key; other fields are ignored.
        assertTrue(RestClientJiraRead.getFields(client, Registration.context).stream().anyMatch(f -> "Story Points".equals(f.name) && "customfield_10010".equals(f.key)));
        assertEquals("project = WEB", RestClientJiraRead.getFilter(client, Registration.context, "10102").jql);
    }

    @Test
    void aWrongPasswordGivesAnAnswerThatDoesNotMap() {
        // A fresh context with only a wrong password shows that a rejected login surfaces as
        // JSONException when the answer is mapped, not as an HTTP error.
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("alice", "wrong"));
        HttpClientContext wrong = HttpClientContext.create();
        wrong.setCredentialsProvider(credentials);
        assertThrows(JSONException.class, () -> RestClientJiraRead.getAllProjects(client, wrong));
    }

    private static List<String> keys(List<Issue> issues) {
        return issues.stream().map(issue -> issue.key).collect(Collectors.toList());
    }
}
