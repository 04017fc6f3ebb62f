/*
 * Does the host application's part and no more: creates the connector's objects, connects, lists
 * the projects as tables, prints one table's issues through its default view, its filter views and
 * the messages that the connector left. Run after the build:
 *   java -cp "target/classes:target/lib/*" example/JiraExample.java <protocol> <host> <port> <user> <password>
 */
import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.zalnono.shared.connector.jira.impl.FilteredIssues;
import com.zalnono.shared.connector.jira.impl.JiraDatabase;
import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.msg.DbMsgService;

import java.util.List;

public class JiraExample {

    public static void main(String[] args) throws Exception {
        DbMsgService msgService = new DbMsgService();
        JiraDatabase database = new JiraDatabase();
        JiraCommunicator communicator = new JiraCommunicator(database, msgService);
        database.getEventCtrl().addListener(event -> System.out.println("event " + event.getKind() + ": " + event.getMessage()));
        communicator.setConnectionParameter(args[0], args[1], "", args[2], args[3], args[4]);

        if (communicator.connect()) {
            List<IDatabaseItemAdapter> tables = communicator.getProjectsAsTables(true);
            for (IDatabaseItemAdapter table : tables) {
                System.out.println("table: " + table.getName() + " (" + table.getID() + ")");
            }
            FilteredIssues table = (FilteredIssues) tables.get(0);
            IViewAdapter view = table.getDefaultView();
            System.out.println("view: " + view.getName());
            List<? extends ITableEntryAdapter> entries = table.getEntries();
            // the first page is there at once; the other pages and the filter views load in the background
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Getting ")) thread.join(10000);
            }
            for (ITableEntryAdapter entry : entries) {
                StringBuilder row = new StringBuilder();
                for (IColumnAdapter column : view.getColumns()) {
                    row.append(column.getTitle()).append("=").append(entry.getAttributeValue(column.getAttribute()).getValue()).append("  ");
                }
                System.out.println(row);
            }
            for (IViewAdapter filterView : table.getViews()) {
                System.out.println("filter view: " + filterView.getName());
            }
        }
        System.out.println("messages left by the connector: " + msgService.getMsgs().size());
        for (String msg : msgService.getMsgs()) {
            System.out.println("message: " + msg);
        }
    }
}
