package com.zalnono.shared.connector.jira;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.zalnono.shared.connector.jira.impl.Issue;
import com.zalnono.shared.connector.jira.impl.JiraDatabase;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.events.IDbEvent;
import com.zalnono.shared.database.msg.DbMsgService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jirastub.JiraServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the Jira replacement with the seed data for each test class and joins the connector as
 * the host does: a message service, a database with an event listener, a communicator.
 */
abstract class JiraTestBase {

    static JiraServer jira;
    final List<IDbEvent> events = new CopyOnWriteArrayList<>();
    DbMsgService msgService;
    JiraDatabase database;

    @BeforeAll
    static void startJira() throws IOException {
        jira = JiraServer.start(0, "stubs/jira/data.json");
    }

    @AfterAll
    static void stopJira() {
        jira.stop();
    }

    static String port() {
        return String.valueOf(jira.getPort());
    }

    JiraCommunicator communicator(String user, String password) {
        msgService = new DbMsgService();
        database = new JiraDatabase();
        database.getEventCtrl().addListener(events::add);
        JiraCommunicator communicator = new JiraCommunicator(database, msgService);
        communicator.setConnectionParameter("http", "localhost", "", port(), user, password);
        return communicator;
    }

    JiraCommunicator connected() throws Exception {
        JiraCommunicator communicator = communicator("alice", "secret");
        communicator.connect();
        return communicator;
    }

    List<Integer> kinds() {
        return events.stream().map(IDbEvent::getKind).collect(Collectors.toList());
    }

    static List<String> keys(List<? extends ITableEntryAdapter> issues) {
        return issues.stream().map(issue -> ((Issue) issue).key).collect(Collectors.toList());
    }

    /** Waits, with a bound, for the issues and filter views that the tables load in the background. */
    static void joinBackground() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Getting ")) thread.join(10000);
        }
    }
}
