/*
 * Each test gets a communicator through connected() or communicator() and checks one job's results
 * against the seed data: keys, names, ids, messages and the event kinds the host receives.
 * Background loading is awaited with joinBackground before entries are counted or a test that
 * started it ends. One test restarts the server with a changed password and restores the original
 * data in a finally block.
 */
package com.zalnono.shared.connector.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.zalnono.shared.connector.jira.impl.AccessView;
import com.zalnono.shared.connector.jira.impl.Field;
import com.zalnono.shared.connector.jira.impl.Filter;
import com.zalnono.shared.connector.jira.impl.FilteredIssues;
import com.zalnono.shared.connector.jira.impl.Issue;
import com.zalnono.shared.connector.jira.impl.Project;
import com.zalnono.shared.connector.jira.impl.ProjectTable;
import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.exception.ConnectionClosedException;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.ui.view.valuemapping.TagValueProviderMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jirastub.JiraServer;

import org.junit.jupiter.api.Test;

/**
 * The connector's jobs, joined as the host joins them (see example/JiraExample.java), against the
 * Jira replacement with its seed data; this class only reads.
 */
class JiraConnectorTest extends JiraTestBase {

    @Test
    void connectsAndTellsTheHost() throws Exception {
        JiraCommunicator communicator = communicator("alice", "secret");
        assertTrue(communicator.connect());
        assertTrue(communicator.isConnected());
        // A successful connect fires one event, of kind 4.
        assertEquals(List.of(4), kinds());
    }

    @Test
    void aMissingParameterFiresAKind8EventNamingIt() throws Exception {
        // Each row gives host, user, password and the expected message; an empty host or user
        // counts as missing, and so does a null password.
        String[][] cases = {{"", "alice", "secret", "Missing Host"}, {"localhost", "", "secret", "Missing Username"},
                {"localhost", "alice", null, "Missing Password"}};
        for (String[] params : cases) {
            // Cleared per case so that kinds() sees only this connect's events.
            events.clear();
            JiraCommunicator communicator = communicator(params[1], params[2]);
            // Sets the row's host over whatever communicator() filled in, so the empty host case
            // is reached.
            communicator.setConnectionParameter("http", params[0], "", port(), params[1], params[2]);
            assertFalse(communicator.connect());
            // The first event names the missing parameter, and a single kind 8 event is all that
            // is fired.
            assertEquals(params[3], events.get(0).getMessage());
            assertEquals(List.of(8), kinds());
        }
    }

    @Test
    void aListenerThatPutsState1TriesAgainWithTheParametersItSet() throws Exception {
        JiraCommunicator communicator = communicator("alice", "");
        // On the kind 8 event the listener sets a password and adds state 1; connect then tries
        // again with those parameters and succeeds, firing kind 4.
        database.getEventCtrl().addListener(event -> {
            if (event.getKind() == 8) {
                communicator.setConnectionParameter("http", "localhost", "", port(), "alice", "secret");
                event.addState(1);
            }
        });
        assertTrue(communicator.connect());
        assertEquals(List.of(8, 4), kinds());
    }

    @Test
    void wrongCredentialsLeaveTheMessageAndState32ClosesTheConnection() throws Exception {
        assertFalse(communicator("alice", "wrong").connect());
        // Wrong credentials leave an authorization message and fire a single kind 1 event.
        assertTrue(msgService.getMsgs().contains("Jira says you are not authorized. Maybe you got the wrong credentials."));
        assertEquals(List.of(1), kinds());

        JiraCommunicator giveUp = communicator("alice", "wrong");
        // With state 32 added to every event, connect throws ConnectionClosedException instead of
        // returning false.
        database.getEventCtrl().addListener(event -> event.addState(32));
        assertThrows(ConnectionClosedException.class, giveUp::connect);
    }

    @Test
    void aRequestRefusedAfterConnectingFailsOrOnState32GivesNothing() throws Exception {
        JiraCommunicator communicator = connected();
        int port = jira.getPort();
        Path changed = Files.createTempFile("jira", ".json");
        // Writes a copy of the seed data with the password changed, so the connected
        // communicator's next request is refused.
        Files.writeString(changed, Files.readString(Path.of("stubs/jira/data.json")).replace("\"secret\"", "\"changed\""));
        jira.stop();
        jira = JiraServer.start(port, changed.toString());
        try {
            // The refusal surfaces as ConnectionException; once a listener adds state 32, the same
            // call returns an empty list instead.
            assertThrows(ConnectionException.class, communicator::getIssueTypes);
            database.getEventCtrl().addListener(event -> event.addState(32));
            assertTrue(communicator.getIssueTypes().isEmpty());
        } finally {
            jira.stop();
            jira = JiraServer.start(port, "stubs/jira/data.json");
        }
    }

    @Test
    void projectsWithAndWithoutIssueTypesAndAsTables() throws Exception {
        JiraCommunicator communicator = connected();
        List<Project> projects = communicator.getProjects(true);
        // Projects come in the server's order, identified by key.
        assertEquals(List.of("SD", "WEB"), projects.stream().map(p -> p.key).collect(Collectors.toList()));
        assertEquals("Task", projects.get(0).getIssuetype("Task").name);
        // without them they come from createmeta
        Project web = connected().getProjects(false).get(1);
        assertEquals("Website", web.getName());
        assertEquals(List.of("Bug"), web.issuetypes.stream().map(t -> t.name).collect(Collectors.toList()));

        List<IDatabaseItemAdapter> tables = communicator.getProjectsAsTables(true);
        assertEquals(List.of("Service Desk", "Website"), tables.stream().map(IDatabaseItemAdapter::getName).collect(Collectors.toList()));
        assertEquals("jira://localhost:" + port() + "/rest/api/2/project/10003", tables.get(0).getID());
        // Looking up a table by its id gives back one with the same name and id.
        IDatabaseItemAdapter again = communicator.getProjectTableForPath(tables.get(1).getID());
        assertEquals("Website", again.getName());
        assertEquals(tables.get(1).getID(), again.getID());
        // Waits for background loading before the test ends.
        joinBackground();
    }

    @Test
    void searchesByPagesAndAllAtOnceAndPassesOnTheServersRefusal() throws Exception {
        JiraCommunicator communicator = connected();
        FilteredIssues table = table(communicator, 0);
        // The table's background loading finishes and its events are cleared before the searches,
        // so only their events are counted.
        joinBackground();
        events.clear();
        // With true the search returns the first page only, two issues here; with false the
        // remaining three.
        assertEquals(List.of("SD-1", "SD-2"), keys(communicator.getIssuesForQuery("project=SD", table, true)));
        assertEquals(List.of("SD-3", "SD-4", "SD-5"), keys(communicator.getIssuesForQuery("project=SD", table, false)));
        // Each page fetched fires a kind 64 event, at least two across both calls.
        assertTrue(kinds().size() >= 2 && kinds().stream().allMatch(kind -> kind == 64), "each page is told: " + kinds());
        assertEquals(List.of("SD-1", "SD-2", "SD-5"), keys(communicator.getIssuesForQuery("project = SD AND sprint = 1", null, "")));

        // A query the server rejects throws ConnectionException carrying the server's error text.
        ConnectionException refused = assertThrows(ConnectionException.class,
                () -> communicator.getIssuesForQuery("project ~ SD", null, ""));
        assertTrue(refused.getMessage().contains("Expected 'field = value'"), refused.getMessage());
    }

    @Test
    void fieldsOfTheServerAndOfEachIssueTypeOfAProject() throws Exception {
        JiraCommunicator communicator = connected();
        // For this server field, id and key are the same string.
        assertTrue(communicator.getFields().stream().anyMatch(f -> f.id.equals("customfield_10010") && "customfield_10010".equals(f.key) && f.name.equals("Story Points")));
        List<Project> projects = communicator.getProjects(true);
        Project sd = projects.get(0);
        List<String> sdFields = ids(communicator.getFieldsFor(sd));
        assertTrue(sdFields.containsAll(List.of("summary", "components", "customfield_10012", "attachment")), sdFields.toString());
        // The first project's Task type has eleven fields in the seed data.
        assertEquals(11, sd.getIssuetype("Task").fields.size());
        Field components = sd.getIssuetype("Bug").fields.stream().filter(f -> f.key.equals("components")).findFirst().get();
        assertTrue(components.required);
        // Allowed values keep the server's order.
        assertEquals(List.of("Backend", "Frontend"), components.allowedValues.stream().map(v -> v.name).collect(Collectors.toList()));
        // customfield_10012 is among the first project's fields but not the second's.
        assertFalse(ids(communicator.getFieldsFor(projects.get(1))).contains("customfield_10012"));
    }

    @Test
    void filtersEachOnceTheirColumnsAndQuickFilters() throws Exception {
        JiraCommunicator communicator = connected();
        // Filters come in the server's order, which is not sorted by id.
        assertEquals(List.of("10100", "10101", "10103", "10102"), communicator.getFilter().stream().map(f -> f.id).collect(Collectors.toList()));
        assertEquals(List.of("Key", "Summary", "Status"), communicator.getFilterColumns("10100").stream().map(c -> c.label).collect(Collectors.toList()));
        // A filter without stored columns gives an empty list, not an error.
        assertTrue(communicator.getFilterColumns("10101").isEmpty());
        assertEquals(List.of("issuekey", "summary", "assignee", "customfield_10010"),
                communicator.getUserColumns().stream().map(c -> c.value).collect(Collectors.toList()));
        // Board 1's quick filters carry their JQL; an unknown board id gives an empty list.
        assertEquals(List.of("assignee = currentuser()", "components = Backend"),
                communicator.getQuickFilter("1").stream().map(f -> f.jql).collect(Collectors.toList()));
        assertTrue(communicator.getQuickFilter("9").isEmpty());
    }

    @Test
    void issueTypesAndLinkTypes() throws Exception {
        JiraCommunicator communicator = connected();
        assertEquals(List.of("Task", "Bug"), communicator.getIssueTypes().stream().map(t -> t.name).collect(Collectors.toList()));
        assertEquals(List.of("Blocks:is blocked by:blocks", "Relates:relates to:relates to"), communicator.getIssueLinkTypes().stream()
                .map(t -> t.name + ":" + t.inward + ":" + t.outward).collect(Collectors.toList()));
    }

    @Test
    void boardsTheirIssuesSprintsColumnsAndSwimlanes() throws Exception {
        JiraCommunicator communicator = connected();
        assertEquals(List.of("1", "2", "3"), communicator.getBoards().stream().map(b -> b.id).collect(Collectors.toList()));
        // The board holds all five issues, and sprint 1 of that board three of them.
        assertEquals(List.of("SD-1", "SD-2", "SD-3", "SD-4", "SD-5"), keys(communicator.getIssuesForBoard("1", null)));
        assertEquals(List.of("SD-1", "SD-2", "SD-5"), keys(communicator.getIssuesForSprint("1", "1", null)));
        // Each column's query adds its status to the board filter with "and status="; a column
        // without a status keeps only the filter.
        assertEquals(Map.of("To Do", "filter=10103 and status=1", "Doing", "filter=10103 and status=3",
                "Done", "filter=10103 and status=10001", "Parked", "filter=10103"), communicator.getColumnFilter("1"));
        assertEquals("filter=10102 and status=3 or status=10001", communicator.getColumnFilter("2").get("Live"));
        // A swimlane without a query maps to an empty string; a board without swimlanes gives an
        // empty map.
        assertEquals(Map.of("Urgent", "labels = urgent", "Everything else", ""), communicator.getSwimlaneQueries("1"));
        assertTrue(communicator.getSwimlaneQueries("2").isEmpty());
        // Sprints map from name to id.
        assertEquals(Map.of("Sprint 1", "1", "Sprint 2", "2"), communicator.getSprintsInformation("1"));
        assertTrue(communicator.getSprintsInformation("2").isEmpty());
    }

    @Test
    void aProjectTableGivesItsFirstPageAtOnceAndLoadsTheRestAndItsFilterViews() throws Exception {
        ProjectTable sd = (ProjectTable) table(connected(), 0);
        List<? extends ITableEntryAdapter> entries = sd.getEntries();
        // Right after getEntries, the first page of two is already there.
        assertEquals(List.of("SD-1", "SD-2"), keys(List.of(entries.get(0), entries.get(1))));
        joinBackground();
        // After the background loads, the same list object holds all five, and getEntries returns
        // that list again.
        assertEquals(List.of("SD-1", "SD-2", "SD-3", "SD-4", "SD-5"), keys(entries));
        assertSame(entries, sd.getEntries());
        assertTrue(kinds().contains(64));
        // the Website filter belongs to another project
        List<? extends IViewAdapter> views = sd.getViews();
        assertEquals(List.of("My open issues", "Service Desk in progress", "Service Desk board"),
                views.stream().map(IViewAdapter::getName).collect(Collectors.toList()));
        assertEquals(List.of("Key", "Summary", "Status"), titles(views.get(0)));
        // The second view shows the same titles as the user's columns.
        assertEquals(List.of("Key", "Summary", "Assignee", "Story Points"), titles(views.get(1)));
    }

    @Test
    void defaultViewsTakeUserFilterOrMappedColumns() throws Exception {
        JiraCommunicator communicator = connected();
        FilteredIssues sd = table(communicator, 0);
        IViewAdapter userColumns = sd.getDefaultView();
        // With no filter behind the table, the default view takes the user's columns and is built
        // once, then returned as the same object.
        assertEquals("All User Columns", userColumns.getName());
        assertEquals(List.of("Key", "Summary", "Assignee", "Story Points"), titles(userColumns));
        assertSame(userColumns, sd.getDefaultView());

        // A table built on a filter instead takes its default view from the filter's columns.
        FilteredIssues myOpen = new FilteredIssues("My open issues", "10100", sd.project, communicator, "filter=10100");
        assertEquals("All Filter Columns", myOpen.getDefaultView().getName());
        assertEquals(List.of("Key", "Summary", "Status"), titles(myOpen.getDefaultView()));

        // The second project's second default view shows just Key and Summary until a mapping
        // attribute is set.
        assertEquals(List.of("Key", "Summary"), titles(table(communicator, 1).getDefaultView2()));
        FilteredIssues mapped = table(communicator, 1);
        // Setting description as the mapping attribute adds its column after Key.
        TagValueProviderMgr.INSTANCE.setMappingAttr(mapped, "description");
        List<AttributeAdapter> attributes = mapped.getTableEntryAttributes();
        assertEquals("issuekey", attributes.get(0).getId());
        assertTrue(attributes.size() > 5);
        assertEquals(List.of("Key", "Description"), titles(mapped.getDefaultView2()));
        // Lookup by field name gives the field's id; an unknown name comes back as an attribute
        // whose id is that name.
        assertEquals("components", mapped.getTableEntryAttribute("Component/s").getId());
        assertEquals("Nope", mapped.getTableEntryAttribute("Nope").getId());
        joinBackground();
    }

    @Test
    void cellValuesOfStandardAndCustomFields() throws Exception {
        JiraCommunicator communicator = connected();
        Issue sd1 = (Issue) communicator.getIssuesForQuery("key = SD-1", null, "").get(0);
        Issue sd2 = (Issue) communicator.getIssuesForQuery("key = SD-2", null, "").get(0);
        // Expected text forms: status, type and project by name, people by display name, labels as
        // a list, versions with a trailing separator, and an unset custom field or unknown id as
        // empty text.
        String[][] expected = {{"issuekey", "SD-1"}, {"summary", "Login fails after password reset"}, {"status", "Open"},
                {"issuetype", "Bug"}, {"priority", "High"}, {"project", "SD"}, {"assignee", "Alice Archer"}, {"reporter", "Bob Baker"},
                {"creator", "Bob Baker"}, {"fixVersions", "2.0, "}, {"labels", "[login, urgent]"}, {"customfield_10010", "5"},
                {"created", "2026-11-02T09:15:00.000+0000"}, {"description", "Users see an error page."}, {"customfield_10011", ""},
                {"nothing", ""}};
        for (String[] cell : expected) {
            assertEquals(cell[1], value(sd1, cell[0]), cell[0]);
        }
        // An unset due date is null rather than empty, unlike the custom datetime field above.
        assertNull(value(sd1, "duedate"));
        assertEquals("2026-12-31", value(sd2, "duedate"));
        assertEquals("layout.txt", value(sd2, "attachment"));
        // Components and versions come back as raw lists of maps, not text.
        assertEquals("Backend", ((Map<?, ?>) ((List<?>) value(sd1, "components")).get(0)).get("name"));
        assertEquals("1.0", ((Map<?, ?>) ((List<?>) value(sd1, "versions")).get(0)).get("name"));
        // a search that asks for the summary alone leaves the other fields out
        Issue bare = (Issue) communicator.getIssuesForQuery("key = SD-1", null, "&fields=summary").get(0);
        assertEquals("", value(bare, "fixVersions"));
        assertEquals("", value(bare, "labels"));
    }

    @Test
    void aFilterViewShowsOnlyItsIssuesAndAnAccessViewAll() throws Exception {
        JiraCommunicator communicator = connected();
        FilteredIssues sd = table(communicator, 0);
        List<? extends ITableEntryAdapter> entries = sd.getEntries();
        joinBackground();
        IViewAdapter inProgress = sd.getViews().get(1);
        // The in-progress view lets two of the five entries through; the default view, with no
        // filter, all five.
        assertEquals(List.of("SD-2", "SD-5"), keys(visible(inProgress, entries)));
        assertEquals(5, visible(sd.getDefaultView(), entries).size());

        Filter myOpen = communicator.getFilter().get(0);
        // Changing the filter drops the kept keys, so the view now shows only what the new filter
        // returns.
        inProgress.setFilter(myOpen);
        assertSame(myOpen, inProgress.getFilter());
        assertEquals(List.of("SD-1"), keys(visible(inProgress, entries)));

        List<IColumnAdapter> columns = new ArrayList<>(sd.getDefaultView().getColumns());
        // An AccessView shows every entry, keeps the given column list as it is, and has no
        // filter.
        AccessView access = new AccessView(sd, columns);
        assertEquals(5, visible(access, entries).size());
        assertSame(columns, access.getColumns());
        assertNull(access.getFilter());
    }

    @Test
    void openingAnotherTablesViewCleansUpTheOneOpenBefore() throws Exception {
        JiraCommunicator communicator = connected();
        FilteredIssues sd = table(communicator, 0);
        FilteredIssues web = table(communicator, 1);
        List<? extends ITableEntryAdapter> sdEntries = sd.getEntries();
        joinBackground();
        // Opening the first table's views makes it the table in use; opening the second's then
        // empties the first's entry list.
        sd.getDefaultView();
        sd.getDefaultView2();
        assertEquals(5, sdEntries.size());
        web.getDefaultView();
        assertTrue(sdEntries.isEmpty());
        // opened again, the table asks anew
        List<? extends ITableEntryAdapter> asked = sd.getEntries();
        assertEquals(List.of("SD-1", "SD-2"), keys(List.of(asked.get(0), asked.get(1))));
        joinBackground();
    }

    private static FilteredIssues table(JiraCommunicator communicator, int index) throws ConnectionException {
        // Asks the server for the project tables on each call; index 0 is the first project.
        return (FilteredIssues) communicator.getProjectsAsTables(true).get(index);
    }

    /**
     * Collects the entries that view.isVisible accepts, keeping their order.
     */
    private static List<ITableEntryAdapter> visible(IViewAdapter view, List<? extends ITableEntryAdapter> entries) throws ConnectionException {
        List<ITableEntryAdapter> visible = new ArrayList<>();
        for (ITableEntryAdapter entry : entries) {
            if (view.isVisible(entry)) visible.add(entry);
        }
        return visible;
    }

    private static List<String> titles(IViewAdapter view) throws ConnectionException {
        return view.getColumns().stream().map(IColumnAdapter::getTitle).collect(Collectors.toList());
    }

    private static List<String> ids(List<Field> fields) {
        return fields.stream().map(Field::getId).collect(Collectors.toList());
    }

    /**
     * Id and title are both the given key, and the STRING type is used for every lookup.
     */
    private static Object value(Issue issue, String attribute) {
        return issue.getAttributeValue(new AttributeAdapter(attribute, attribute, AttributeAdapter.AttributeAdapterType.STRING)).getValue();
    }
}
