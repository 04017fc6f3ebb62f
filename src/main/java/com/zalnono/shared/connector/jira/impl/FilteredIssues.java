/*
 * Presents the result of one Jira JQL query as a read-only table, with issues as rows and fields
 * as columns. The first getAllEntries call fetches a batch synchronously and starts a background
 * thread that runs the query again, while moreIssues appends rows and fires an event. A second
 * background thread builds one view per saved Jira filter into a concurrent list. cleanUp stops
 * and joins both threads, clears the cached issues and views, and restarts the views thread, so
 * the next read fetches again.
 */
package com.zalnono.shared.connector.jira.impl;

import com.zalnono.shared.connector.jira.connection.JiraCommunicator;
import com.zalnono.shared.connector.jira.view.JiraView;
import com.zalnono.shared.database.ADatabaseItemAdapter;
import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.ColumnAdapter;
import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.IEditableAdapter;
import com.zalnono.shared.database.IEntryTypes;
import com.zalnono.shared.database.IFilterAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.IViewAdapter;
import com.zalnono.shared.database.events.DbEvent;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.ui.view.valuemapping.TagValueProviderMgr;
import com.zalnono.shared.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class FilteredIssues extends ADatabaseItemAdapter implements ITableAdapter {

    /**
     * Set from the parent, which the constructor casts to Project. getID, toString, moreIssues and
     * the field lookup all read it.
     */
    public Project project;

    private JiraCommunicator communicator;
    /**
     * Replaced by a CopyOnWriteArrayList on the first load, so moreIssues can append from another
     * thread while callers iterate.
     */
    private List<? extends ITableEntryAdapter> issues = new LinkedList<>();
    private ArrayList<AttributeAdapter> tableEntryAttributes;
    private IViewAdapter view;  //one simple default view
    private IViewAdapter userColumnsView; //default View with multiple columns
    private String jiraQuery;
    private final List<JiraView> filteredViews = new CopyOnWriteArrayList<>();
    /**
     * The six-argument constructor writes this only after the views thread has started, and that
     * thread reads it. volatile makes the write visible, but the thread may read the field before
     * or after it.
     */
    private volatile boolean isProject;
    private List<IColumnAdapter> columns;
    /**
     * Stop flags polled by the two background tasks. cleanUp raises each flag, joins the thread,
     * then lowers the flag again.
     */
    private AtomicBoolean stopperViewThread = new AtomicBoolean(false);
    private AtomicBoolean stopperIssuesThread = new AtomicBoolean(false);
    private Thread getViewsThread;
    /**
     * True until the first getAllEntries call and again after cleanUp, and it gates the
     * synchronous fetch.
     */
    private boolean issuescleared = true;
    private Thread getIssuesThread;


    /**
     * Creates a ITableAdapter (in this case an JQL Query).
     * It reflects an JIRA Query, therefore a table, with rows = issues and columns = fields.
     * @param name Name of the Query
     * @param uniqueID just an Unique ID
     * @param parent the Parent Database
     * @param jiraCommunicator performs all REST calls to JIRA and deserializes the responses
     * @param jiraQuerry Query which is executed to get all Issues as Entries
     */
    public FilteredIssues(String name, String uniqueID, IDatabaseItemAdapter parent, JiraCommunicator jiraCommunicator, String jiraQuerry) {
        super(name, uniqueID, parent);
        this.project = (Project)parent;
        this.communicator = jiraCommunicator;
        this.communicator.addChangeListener(this);
        this.tableEntryAttributes = new ArrayList<>();
        this.jiraQuery = jiraQuerry;
        this.isProject = false;
        this.columns = new ArrayList<>();
        // The views thread starts while the object is still being constructed.
        startThreadedGetFilteredViews();
    }

    public FilteredIssues(String name, String uniqueID, IDatabaseItemAdapter parent, JiraCommunicator jiraCommunicator, String jiraQuerry, boolean isProject) {
        this(name, uniqueID, parent, jiraCommunicator, jiraQuerry);
        this.isProject = isProject;
    }

    @Override
    public String getID() {
        // Keeps "://" and everything after it, drops the scheme and prefixes "jira". If self
        // contains no "://", indexOf returns -1 and substring throws.
        return "jira" + this.project.self.substring(this.project.self.indexOf("://"));
    }

    @Override
    public IViewAdapter getDefaultView2() throws ConnectionException {
        ((JiraDatabase)this.getDatabase()).setActualTable(this);
        // The first view built is cached, so later calls return it unchanged even if the columns
        // change.
        if(this.view != null) return this.view;
        if (this.columns==null || this.columns.isEmpty() ) createDefaultColumns();
        view = new JiraView(this, columns,"Default View", this.communicator);
        if (this.getViewsThread == null) startThreadedGetFilteredViews();
        return this.view;
    }

    private void createDefaultColumns(){
        // Returns early when columns already exist, so a filled list never gets the two defaults
        // added again.
        if( this.columns!=null && !this.columns.isEmpty() ) return;
        this.columns = columns == null? new ArrayList<>() : this.columns;
        AttributeAdapter issueKeyAttribute = new AttributeAdapter("issuekey", "Key", AttributeAdapter.AttributeAdapterType.STRING, true, false, false, true);
        AttributeAdapter requirementAttribute = getAttributeForChosenRequirementField();
        this.columns.add( new ColumnAdapter(issueKeyAttribute.getTitle(), issueKeyAttribute, 100));
        // The key column is 100 wide and the requirement column 400.
        this.columns.add( new ColumnAdapter(requirementAttribute.getTitle(), requirementAttribute, 400));
    }

    private AttributeAdapter getAttributeForChosenRequirementField(){
        // Looks up the attribute id mapped for this table and searches the loaded entry attributes
        // for it. If those are not loaded yet, or none matches, summary is used.
        String valueProviderID  = TagValueProviderMgr.INSTANCE.getMappingAttr(this);
        for(AttributeAdapter attr : tableEntryAttributes ){
            if( attr.getId().equals(valueProviderID)){
                return new AttributeAdapter(attr.getId(), attr.getTitle(), AttributeAdapter.AttributeAdapterType.STRING, true, false, false, true);
            }
        }
        return new AttributeAdapter("summary","Summary", AttributeAdapter.AttributeAdapterType.STRING, true, false, false, true);
    }

    private List<IColumnAdapter> createColumns(List<ColumnLabel> cols){
        List<IColumnAdapter> columns = new ArrayList<>();
        // An empty label list falls back to the two default columns and returns this.columns
        // itself, not a new list. Otherwise each label becomes a 200-wide column, with value as id
        // and label as title.
        if(cols.isEmpty()){
            createDefaultColumns();
            return this.columns;
        }
        for(ColumnLabel cl : cols){
            // set column text to internal "value" of each column label and display captions "label"
            AttributeAdapter attr = new AttributeAdapter(cl.value, cl.label, AttributeAdapter.AttributeAdapterType.STRING, true, false, false, true);
            columns.add(new ColumnAdapter(attr.getTitle(), attr, 200));
        }
        return columns;
    }

    @Override
    public IViewAdapter getDefaultView() throws ConnectionException {
        ((JiraDatabase)this.getDatabase()).setActualTable(this);

        //use view Object
        if( this.userColumnsView != null) return this.userColumnsView;
        //else create view with all user columns
        List<ColumnLabel> cols = this.isProject? getColumns(null): getColumns(this.getUniqueID());
        // A project table passes a null id, which skips filter columns and goes straight to the
        // user's columns, while a filter table passes its unique id as the filter id. The result
        // overwrites this.columns, which getDefaultView2 reuses when it is not empty.
        this.columns = createColumns(cols);
        String whatColumns = this.isProject? "User":"Filter";
        // The title is "All User Columns" or "All Filter Columns".
        this.userColumnsView = new JiraView(this, this.columns, "All " +whatColumns +" Columns", this.communicator);
        return this.userColumnsView;
    }

    List<ColumnLabel> getColumns(String id) throws ConnectionException {
        return getColumns(id, new AtomicBoolean(false));
    }

    List<ColumnLabel> getColumns(String id, AtomicBoolean stopper) throws ConnectionException {
        List<ColumnLabel> cols = null;
        // The stop flag is checked before and after the remote call, so a cancelled views thread
        // gets an empty list instead of calling on. A failure loading filter columns is logged and
        // treated like no columns.
        if( stopper.get() ) return new LinkedList<ColumnLabel>();
        if( id != null) {
            try {
                cols = communicator.getFilterColumns(id);
            } catch (ConnectionException e) {
                Logger.debug(e.getLocalizedMessage(), e.getCause());
                e.printStackTrace();
            }
        }
        if( stopper.get() ) return new LinkedList<ColumnLabel>();

        // fall back to the user's columns
        if (cols == null || cols.isEmpty()) cols = communicator.getUserColumns();
        // Null or empty filter columns, including every case with a null id, fall back to the
        // user's columns.
        return cols;
    }

    @Override
    public List<? extends IViewAdapter> getViews() throws ConnectionException {
        // Returns the live concurrent list, which the views thread may still be filling and which
        // cleanUp empties.
        return this.filteredViews;
    }

    @Override
    public List<AttributeAdapter> getTableEntryAttributes() throws ConnectionException {
        // An empty list triggers a load. When the query returns no issues the load adds nothing,
        // so the next call tries again.
        if ( this.tableEntryAttributes.isEmpty()) return createTableEntryAttributes();
        else return this.tableEntryAttributes;
    }

    private ArrayList<AttributeAdapter> createTableEntryAttributes() throws ConnectionException {
        if(this.getAllEntries().isEmpty()) return this.tableEntryAttributes;
        AttributeAdapter issueKeyAttribute = new AttributeAdapter("issuekey", "Key", AttributeAdapter.AttributeAdapterType.STRING, true, false, false, true);
        this.tableEntryAttributes.add(issueKeyAttribute);
        // issuekey comes first, followed by the fields the communicator reports for the project.
        this.tableEntryAttributes.addAll(communicator.getFieldsFor(project));
        return this.tableEntryAttributes;
    }

    @Override
    public List<? extends ITableEntryAdapter> getEntries() throws ConnectionException {
        return getAllEntries();
    }

    public List<? extends ITableEntryAdapter> getAllEntries() throws ConnectionException {
        if (this.issuescleared) {
            this.issuescleared = false;
            // The first batch is fetched with the flag true, and the background thread then runs
            // the same query with false and the issue stop flag.
            issues = new CopyOnWriteArrayList<ITableEntryAdapter>(this.communicator.getIssuesForQuery(this.jiraQuery, this, true));
            startThreadedGetIssues();
        }
        return this.issues;
    }

    /**
     * The cast treats issues as modifiable, and after the first load it is a CopyOnWriteArrayList.
     * The fired event carries the project's self value.
     */
    public void moreIssues(List<? extends ITableEntryAdapter> newIssues) {
        ((List<ITableEntryAdapter>) this.issues).addAll(newIssues);
        this.parent.getDatabase().getEventCtrl().fireEvent(new DbEvent(64, this.project.self));
    }

    /**
     * Each thread is stopped and joined before its flag is lowered and its field nulled. This way
     * the restarted views thread does not see a raised flag, and the issues guard allows a new
     * thread on the next load.
     */
    public void cleanUp(){
        this.stopperViewThread.set(true);
        try {
            if (this.getViewsThread != null) this.getViewsThread.join();
        } catch (InterruptedException e) {
            Logger.error(e.getLocalizedMessage(), e);
            e.printStackTrace();
        }
        this.stopperViewThread.set(false);
        this.getViewsThread = null;

        this.stopperIssuesThread.set(true);
        try {
            if (getIssuesThread != null) this.getIssuesThread.join();
        } catch (InterruptedException e) {
            Logger.error(e.getLocalizedMessage(), e);
            e.printStackTrace();
        }
        this.stopperIssuesThread.set(false);
        this.getIssuesThread = null;
        this.issues.clear();
        this.issuescleared = true;
        this.filteredViews.clear();
        startThreadedGetFilteredViews();
    }

    private void startThreadedGetFilteredViews(){
        // The field is cleared only in cleanUp, so a finished thread still blocks a new start
        // until then.
        if (this.getViewsThread != null) return;
        this.getViewsThread = new Thread(this::getFilteredViews, "Getting the Views for Filters in Background");
        this.getViewsThread.start();
    }

    private void startThreadedGetIssues(){
        // Same guard as the views thread: one issues thread per load until cleanUp clears the
        // field.
        if (this.getIssuesThread != null) return;
        this.getIssuesThread = new Thread( () -> {
            try {
                this.communicator.getIssuesForQuery(this.jiraQuery, this, false, this.stopperIssuesThread);
            } catch (ConnectionException e) {
                Logger.error(e.getLocalizedMessage(), e);
                e.printStackTrace();
            }
        }, "Getting Issues in Background");
        this.getIssuesThread.start();
    }

    private void getFilteredViews() {
        try {
            if (this.stopperViewThread.get()) return;
            for (Filter filter : this.communicator.getFilter()) {
                if(isProject){
                    // 8 is the length of "project=", so the query "project=ABC" gives "ABC". If
                    // "project=" is absent, indexOf gives -1 and the name starts at index 7. The
                    // search for "project=" ignores case, but the later name check does not.
                    String projectname = this.jiraQuery.substring(this.jiraQuery.toLowerCase().indexOf("project=")+8);
                    // A filter is skipped only when its JQL mentions a project and not this one,
                    // so filters with no project term are kept.
                    if(filter.jql.toLowerCase().contains("project") && !filter.jql.contains(projectname))
                        continue;
                }
                // The flag is checked between steps so that cleanUp's join returns quickly and no
                // view is added after the list has been cleared.
                if (this.stopperViewThread.get()) return;
                // Each view gets the columns of its own filter, falling back to the user's
                // columns.
                JiraView filteredView = new JiraView(this, createColumns(getColumns(filter.id, this.stopperViewThread)),
                        filter.name, this.communicator);
                filteredView.setFilter(filter);
                if (this.stopperViewThread.get()) return;
                this.filteredViews.add(filteredView);
            }
        } catch (ConnectionException e) {
            // A failure ends the loop, keeping the views added so far.
            Logger.error(e.getLocalizedMessage(), e.getCause());
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return this.project.getName();
    }

    @Override
    public List<AttributeAdapter> getPrimaryAttribute() throws ConnectionException {
        // Returns the whole entry-attribute list, so this also triggers the lazy load.
        return getTableEntryAttributes();
    }

    @Override
    public boolean openMode(IEditableAdapter.OpenMode readMode) throws ConnectionException {
        return true;
    }

    @Override
    public AttributeAdapter getTableAttribute(String s) throws ConnectionException {
        return null;
    }

    @Override
    public String getURL() throws ConnectionException {
        return null;
    }

    @Override
    public boolean canDelete() throws ConnectionException {
        return false;
    }

    @Override
    public boolean deleteDatabaseItem(IDatabaseItemAdapter iDatabaseItemAdapter) throws ConnectionException {
        return false;
    }

    @Override
    public Set<AttributeAdapter> getTableAttributes() throws ConnectionException {
        return null;
    }

    @Override
    public AttributeValueAdapter getTableAttributeValue(AttributeAdapter attributeAdapter) throws ConnectionException {
        return null;
    }

    @Override
    public boolean setTableAttributeValue(AttributeAdapter attributeAdapter, AttributeValueAdapter attributeValueAdapter) throws ConnectionException {
        return false;
    }

    @Override
    public boolean tableAttributeExists(String s) throws ConnectionException {
        return false;
    }

    @Override
    public boolean tableEntryAttributeExists(String s) throws ConnectionException {
        return false;
    }

    @Override
    public AttributeAdapter createAttribute(String s, AttributeAdapter.AttributeAdapterType attributeAdapterType, boolean tableAttribute, boolean objectAttribute) throws ConnectionException {
        return null;
    }

    @Override
    public AttributeAdapter createAttribute(String s, AttributeAdapter.AttributeAdapterType attributeAdapterType, boolean tableAttribute, boolean objectAttribute, List<Object> list) throws ConnectionException {
        return null;
    }

    @Override
    public boolean addEnumTypeValues(String s, List<Object> list) throws ConnectionException {
        return false;
    }

    @Override
    public boolean removeEnumTypeValues(String s, List<Object> list) throws ConnectionException {
        return false;
    }

    @Override
    public List<String> getEnumTypeValuesFromAttribute(AttributeAdapter attributeAdapter) throws ConnectionException {
        return null;
    }

    @Override
    public List<? extends ITableEntryAdapter> getTableEntriesByValue(AttributeAdapter attributeAdapter, AttributeValueAdapter attributeValueAdapter) throws ConnectionException {
        return null;
    }

    @Override
    public ITableEntryAdapter createTableEntry() throws ConnectionException {
        return null;
    }

    @Override
    public ITableEntryAdapter createTableEntry(Object o) throws ConnectionException {
        return null;
    }

    @Override
    public ITableEntryAdapter createTableEntryAt(int i) throws ConnectionException {
        return null;
    }

    @Override
    public ITableEntryAdapter createTableEntryAt(int i, Object o) throws ConnectionException {
        return null;
    }

    @Override
    public boolean deleteAttribute(AttributeAdapter attributeAdapter) throws ConnectionException {
        return false;
    }

    @Override
    public AttributeAdapter getTableEntryAttribute(String label) throws ConnectionException {
        // Matches by title, not id, and only against attributes already loaded, returning a fresh
        // STRING adapter. An unknown label becomes an attribute whose id is the label itself.
        for (AttributeAdapter attribute : this.tableEntryAttributes) {
            if( attribute.getTitle().equals(label)) return new AttributeAdapter(attribute.getId(), attribute.getTitle(), AttributeAdapter.AttributeAdapterType.STRING, false, true, false, true);
        }
        return new AttributeAdapter(label, AttributeAdapter.AttributeAdapterType.STRING,false,true);
    }

    @Override
    public boolean deleteTableEntry(ITableEntryAdapter iTableEntryAdapter) throws ConnectionException {
        return false;
    }

    @Override
    public boolean deleteTableEntryAt(int i) throws ConnectionException {
        return false;
    }

    @Override
    public boolean moveTableEntry(ITableEntryAdapter iTableEntryAdapter, int i) throws ConnectionException {
        return false;
    }

    @Override
    public List<String> getSystemTableEntryAttributeNames() {
        return null;
    }

    @Override
    public List<? extends IFilterAdapter> getFilter() throws ConnectionException {
        return null;
    }

    @Override
    public boolean canWriteAttributeValue(AttributeAdapter attributeAdapter) throws ConnectionException {
        return false;
    }

    @Override
    public int getObjectsCount() throws ConnectionException {
        return 0;
    }

    @Override
    public int getAttributesCount() throws ConnectionException {
        return 0;
    }

    @Override
    public void forceReloadContent(boolean reload) {

    }

    @Override
    public boolean isReloadContentActivated() {
        return false;
    }

    @Override
    public boolean canAddEntries() {
        return false;
    }

    @Override
    public boolean canCreateEntries() {
        return false;
    }

    @Override
    public boolean canCreateAttributes() {
        return false;
    }

    @Override
    public List<? extends ITableAdapter> getVersions() {
        return null;
    }

    @Override
    public IEntryTypes getChildEntryTypes(String parentObject) {
        return null;
    }
}
