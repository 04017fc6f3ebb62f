/*
 * Talks to a Jira server over its REST endpoints on behalf of a JiraDatabase. Connection
 * parameters are stored first; connect checks them, sends a test request and builds the Basic
 * credentials that every later request reuses, so setConnectionParameter has to run before
 * connect. Readers such as getProjects, getBoards and getIssuesForQuery call connect, send
 * authenticated GET requests and map the JSON bodies into model objects with Jackson. Parameter
 * and credential problems go out as DbEvents through the database's event controller, and the
 * states a listener sets on those events decide whether a step is retried, given up or turned into
 * an exception. Projects, issue types, link types and per-project fields are cached after their
 * first load, and paged searches keep the next offset between calls. Issue export builds one JSON
 * payload per test from field mappings, posts it with Unirest, then adds issue links and
 * attachments to the created issue.
 */
package com.zalnono.shared.connector.jira.connection;

import com.zalnono.shared.connector.jira.impl.Board;
import com.zalnono.shared.connector.jira.impl.ColumnLabel;
import com.zalnono.shared.connector.jira.impl.Field;
import com.zalnono.shared.connector.jira.impl.Filter;
import com.zalnono.shared.connector.jira.impl.FilteredIssues;
import com.zalnono.shared.connector.jira.impl.Issue;
import com.zalnono.shared.connector.jira.impl.IssueLinkType;
import com.zalnono.shared.connector.jira.impl.IssueType;
import com.zalnono.shared.connector.jira.impl.JiraDatabase;
import com.zalnono.shared.connector.jira.impl.Jiraobject;
import com.zalnono.shared.connector.jira.impl.Project;
import com.zalnono.shared.connector.jira.impl.ProjectTable;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.events.DbEvent;
import com.zalnono.shared.database.events.IDbEvent;
import com.zalnono.shared.database.exception.ConnectionClosedException;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.msg.DbMsgService;
import com.zalnono.shared.logging.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Jira connection's parameters and credentials, its caches and its change listeners.
 * Nothing resets isEstablished or the caches, so one instance serves one server for its whole
 * life.
 */
public class JiraCommunicator {
	/**
	 * Minimum gap in milliseconds between connection attempts. Inside this window after a finished
	 * attempt, connect returns false at once without testing.
	 */
	private static final int RETRY_COUNTER_RESET = 1000;

	/**
	 * Returned by restGetRequest for HTTP 404 in place of a body. The text is not JSON, so
	 * processJSONArray and several callers compare against it before parsing.
	 */
	private static final String NOT_FOUND = "NOT_FOUND";

	/**
	 * The last time the {@link #connect()} method was called.
	 */
	private long lastConnectRequest;

	/**
	 * Only setConnectionParameter writes these, and only while no connection is established. Every
	 * request URL is built as protocoll, then host and port, then path, then the API path, then
	 * the resource.
	 */
	private String protocoll;
	private String host;
	private int port;
	private String path;
	private String username;
	private String password;
	/**
	 * Base64 of username:password. Only checkParams sets it, during connect, and every
	 * Authorization header sends it, so readers that skip connect rely on an earlier connect
	 * having set it.
	 */
	private String encoding;

	/**
	 * Set by connect once a test request answers 200. After that, connect returns true at once and
	 * setConnectionParameter ignores new values.
	 */
	private boolean isEstablished;

	/**
	 * Used for every response mapping and, through setObjectMapper, also for Unirest's request
	 * bodies.
	 */
	private ObjectMapper objectMapper;

	/**
	 * Filled on the first successful load and returned unchanged afterwards. getFieldsFor also
	 * uses projects to attach issue types and fields to the loaded projects.
	 */
	private List<Project> projects;
	private List<IssueType> issueTypes;
	private List<IssueLinkType> issueLinkTypes;
	/**
	 * Field sets from createmeta, keyed first by the project's self value and then by field id.
	 */
	private Map<String, Map<String, Field>> fieldMap;

	private final JiraDatabase database;
	/**
	 * Offset where the next page of a search starts. A first-page call stores it and the next call
	 * with first set to false reads it. It is shared by all queries, so the two calls for one
	 * query must not be interleaved with another query's first-page call.
	 */
	private int secondRun;
	/**
	 * Receives later pages of searches that run with shallNotify set; see notifyListeners for how
	 * a listener is matched to a table.
	 */
	private List<FilteredIssues> listeners = new ArrayList<FilteredIssues>();
	/**
	 * Per-instance guard so postRequest installs the Unirest object mapper only once.
	 */
	private boolean isObjectMapperSet = false;

	private final DbMsgService msgService;

	/**
	 * Picks the REST base path that goes after the configured path. Each request method then
	 * appends its own resource, such as project or board.
	 */
	public enum API {
		GREENHOPPER, AGILE, DEFAULT;

		public String getPath() {
			if (this == GREENHOPPER) {
				return "/rest/greenhopper/latest/xboard/work/";
			} else if (this == AGILE) {
				return "/rest/agile/latest/";
			} else {
				return "/rest/api/latest/";
			}
		}
	}

	/**
	 * Instantiates a new JiraCommunicator
	 * 
	 * @param database
	 * @param msgService
	 */
	public JiraCommunicator(JiraDatabase database, DbMsgService msgService) {
		this.database = database;
		this.msgService = msgService;
		this.isEstablished = false;
		this.objectMapper = new ObjectMapper();
		// Jira sends many attributes the model classes do not declare. With this off, Jackson
		// skips them instead of failing each object.
		this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Saves the Parameters for Jira Communication. Must be set before connect is called
	 * 
	 * @param protocol
	 * @param host
	 * @param path
	 * @param port
	 * @param username
	 * @param password
	 */
	public void setConnectionParameter(String protocol, String host, String path, String port, String username, String password) {
		// Once a connection is established, the parameters are frozen and this call does nothing.
		if (isEstablished) {
			return;
		}
		// Null inputs become empty strings, which checkParams then reports as missing for host,
		// username and password.
		this.protocoll = protocol == null ? "" : protocol;
		this.host = host == null ? "" : host;
		try {
			// A null or non-numeric port throws NumberFormatException, which is only logged. The
			// port then keeps its previous value, which is 0 on a fresh instance.
			this.port = Integer.valueOf(port);
		} catch (NumberFormatException e) {
			Logger.debug(e.getLocalizedMessage(), e);
		}
		this.username = username == null ? "" : username;
		this.password = password == null ? "" : password;
		this.path = path == null ? "" : path;
	}

	/**
	 * Registers a listener for change events
	 * 
	 * @param filteredIssues
	 */
	public void addChangeListener(FilteredIssues filteredIssues) {
		listeners.add(filteredIssues);
	}

	/**
	 * Checks if the Parameters which were set by {@link #setConnectionParameter(String, String, String, String, String, String)} are correct and returns an
	 * appropriate message.
	 * 
	 * @return a message describing the missing parameter, or null if all parameters are set.
	 */
	private String checkParams() {
		// Checks host, then username, then password, and reports only the first gap it finds.
		if (host == null || host.isEmpty()) {
			return "Missing Host";
		} else if (username == null || username.isEmpty()) {
			return "Missing Username";
		} else if (password == null || password.isEmpty()) {
			return "Missing Password";
		} else {
			// Builds the credentials as a side effect, so encoding is only valid after a passing
			// check. For username u and password p, the bytes of u:p encode to dTpw. getBytes uses
			// the platform default charset.
			this.encoding = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
		}
		return null;
	}

	/**
	 * Tries to connect to the Jira Server. Fires a DbEvent if this was not possible to send help text to the user.
	 * 
	 * @return True if a successful connection was established. False is every other case.
	 * @throws ConnectionException
	 */
	public boolean connect() throws ConnectionException {
		// A connection that succeeded once is reused without a new test request.
		if (isEstablished) {
			return isEstablished;
		} else if (System.currentTimeMillis() < (RETRY_COUNTER_RESET + lastConnectRequest)) {
			return false;
		}
		// In a do-while, continue jumps to the loop condition, which is still true, so a listener
		// that sets state 1 reruns the whole check and test. break leaves the loop with
		// isEstablished false.
		do {
			Logger.trace("Checking parameters");
			String msg = checkParams();
			if (msg != null) {
				// Event 8 carries the name of the missing parameter. A retry through state 1 can
				// only pass if the parameters changed in the meantime, because checkParams reads
				// the same fields again.
				IDbEvent event = new DbEvent(8, msg);
				database.getEventCtrl().fireEvent(event);
				if (event.hasState(1)) {
					continue;
				} else {
					break;
				}
			}
			Logger.trace("Parameters are good, testing connection");
			isEstablished = testConnection();
			Logger.trace("Was test good: " + isEstablished);
			if (!isEstablished) {
				DbEvent event = new DbEvent(1,
						"Connection could not be established please check Connection Parameters.");
				Logger.trace("Connection could not be established please check Connection Parameters.");
				database.getEventCtrl().fireEvent(event);
				if (event.hasState(1)) {
					continue;
				} else {
					// The failed attempt's time opens the throttle window before state 32 is
					// checked. So after a thrown ConnectionClosedException, calls in the next
					// second also return false without a try.
					lastConnectRequest = System.currentTimeMillis();
					if (event.hasState(32)) {
						throw new ConnectionClosedException("Connection could not be established please check Connection Parameters.");
					}
					break;
				}
			}
		} while (!isEstablished);

		if (isEstablished) {
			// Success is announced with event 4. The timestamp below is set for every outcome that
			// leaves the loop.
			database.getEventCtrl().fireEvent(new DbEvent(4, "Connection to Jira has been established."));
		}
		lastConnectRequest = System.currentTimeMillis();
		return isEstablished;
	}

	/**
	 * Testing connection to Jira server and checking the server response. Shows messages if the Validation was not fine.
	 * 
	 * @return An appropriate boolean value.
	 */
	@SuppressWarnings("deprecation")
	private boolean testConnection() {
		// Probes the server by fetching the project list from the default API, and only status 200
		// counts as success. setConnectionTimeToLive limits how long pooled connections live. It
		// is not a request timeout.
		try (CloseableHttpClient client = HttpClientBuilder.create().setConnectionTimeToLive(5, TimeUnit.SECONDS).build()) {
			String getString = protocoll + "://" + host + ":" + port + "/" + path + API.DEFAULT.getPath() + "project";
			HttpGet httpGet = new HttpGet(getString);
			httpGet.setHeader("Authorization", "Basic " + encoding);
			httpGet.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			// 401 and 403 also leave a user message. Other non-200 codes just give false.
			if (code == 401) {
				msgService.putMsg("Jira says you are not authorized. Maybe you got the wrong credentials.", 1);
			} else if (code == 403) {
				msgService.putMsg("Jira says access is not permitted. Please log off and log in again in your favorite Browser.", 1);
			}
			return code == 200;
		} catch (IOException e) {
			Logger.error(e.getLocalizedMessage(), e.getCause());
			e.printStackTrace();
			msgService.putMsg("Connection could not be established please check Connection Parameters.", 0);
		}
		return false;
	}

	public boolean isConnected() {
		return isEstablished;
	}

	/**
	 * Executes a GET request to the Jira Server and returns the request body as a String
	 * 
	 * @param request
	 *            any String to be appended to the {@link #path}.
	 * @param api
	 *            the REST API the request is sent to
	 * @return The Request body
	 * @throws ConnectionException
	 */
	@SuppressWarnings("deprecation")
	private String restGetRequest(String request, API api) throws ConnectionException {
		// Each call builds and closes its own HTTP client. Only the Authorization header is set
		// here, with no content type.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			String getString = protocoll + "://" + host + ":" + port + "/" + path + api.getPath() + request;
			HttpGet httpGet = new HttpGet(getString);
			httpGet.setHeader("Authorization", "Basic " + encoding);
			HttpResponse response = client.execute(httpGet);
			String msg = "";
			// 401 and 403 become an event and 404 becomes NOT_FOUND. Any other status, server
			// errors included, hands its body back as text for the caller to parse.
			switch (response.getStatusLine().getStatusCode()) {
			case 401:
				msg = "Connection could not be established please check Connection Parameters.";
				break;
			case 403:
				msg = "Access is not permitted. Please try to log off and log in again in your favorite Browser.";
				break;
			case 404:
				return NOT_FOUND;
			default:
				// nothing to do
			}
			if (!msg.isEmpty()) {
				DbEvent event = new DbEvent(1, "Connection could not be established please check Connection Parameters.");
				Logger.trace("Connection could not be established please check Connection Parameters.");
				database.getEventCtrl().fireEvent(event);
				if (event.hasState(32)) {
					return new JSONArray().toString();
				} else if (event.hasState(1)) {
					// After a 401 or 403 the same request is sent again only when the listener set
					// state 1, as in connect(). State 32 makes the method return an empty JSON
					// array instead, which callers read as no results; with neither it fails.
					return restGetRequest(request, api);
				}
				// When the listener set neither state 32 nor state 1, the status message is raised
				// to the caller.
				throw new ConnectionException(msg);
			}
			return getStringFromResponse(response);
		} catch (IOException e) {
			Logger.error(e.getLocalizedMessage(), e.getCause());
			e.printStackTrace();
			// Only the IOException's cause is passed on, so an exception without a cause arrives
			// with a null cause.
			throw new ConnectionException("Failed while requesting: " + request, e.getCause());
		}
	}

	/**
	 * Extracts the String input from the given HttpResponse.
	 * 
	 * @param response
	 *            A HttpResponse from the {@link HttpClient}
	 * @return The String representation from the content of the response. Where all newlines were removed.
	 */
	public static String getStringFromResponse(HttpResponse response) {
		// Joins the body's lines without separators, so a body read as a, newline, b comes back as
		// ab. Any read failure is logged and gives an empty string, which processJSONArray turns
		// into an empty list.
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String line = "";
			String finalString = "";
			while ((line = rd.readLine()) != null) {
				finalString += line;
			}
			return finalString;
		} catch (UnsupportedOperationException e) {
			Logger.error(e.getLocalizedMessage(), e.getCause());
			e.printStackTrace();
		} catch (IOException e) {
			Logger.error(e.getLocalizedMessage(), e.getCause());
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * @param jsonArrayString some string from response
	 * @param clazz the target type for the deserializing
	 * @return A list of objects of the type from the second parameter.
	 */
	private <T> List<T> processJSONArray(String jsonArrayString, Class<T> clazz) {
		// A LinkedList is returned, and getFilter relies on being able to extend it with addAll.
		List<T> dbItems = new LinkedList<>();
		// Null, empty and NOT_FOUND all give an empty list instead of a parse error.
		if (jsonArrayString == null || jsonArrayString.isEmpty() || jsonArrayString.equals(NOT_FOUND)) {
			return dbItems;
		}
		// A body that is not a JSON array, such as an error object, throws JSONException out of
		// this method to the caller.
		JSONArray jsonArray = new JSONArray(jsonArrayString);
		for (int i = 0; i < jsonArray.length(); i++) {
			// Every element has to be a JSON object; the cast throws ClassCastException for any
			// other kind of element.
			JSONObject obj = (JSONObject) jsonArray.get(i);
			T dbItem = null;
			try {
				dbItem = objectMapper.readValue(obj.toString(), clazz);
			} catch (JsonMappingException e) {
				Logger.error("Object could not be parsed: " + e.getOriginalMessage() + "\n" + e.getPathReference());
				continue;
			} catch (IOException e) {
				Logger.error("Object could not be parsed: " + e.getMessage());
				continue;
			}
			dbItems.add(dbItem);
		}
		return dbItems;
	}

	/**
	 * @return All projects from the Jira server
	 * @param withIssueTypes
	 * @throws ConnectionException
	 */
	@SuppressWarnings("deprecation")
	public List<Project> getProjects(boolean withIssueTypes) throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		// The cached list is returned whatever withIssueTypes says, so the flag only matters on
		// the first successful load.
		if (projects != null) {
			return projects;
		}
		String expand = withIssueTypes ? "description,issueTypes,issuetypes" : "description";
		String response = restGetRequest("project?expand=" + expand, API.DEFAULT);
		// This is a plain text search of the whole body, not a JSON lookup.
		if (response.contains("issueTypes") || response.contains("issuetypes")) {
			// magic is not needed it was already in the response
		} else {
			// Fallback: createmeta lists the projects with their issue types under a projects
			// array, and that array replaces the project list response.
			response = restGetRequest("issue/createmeta?expand=projects.issuetypes.fields", API.DEFAULT);
			if (response == null || response.isEmpty() || response.equals(NOT_FOUND)) {
				// This early return leaves the cache empty, so the next call asks the server
				// again.
				return Collections.emptyList();
			}
			JSONObject json = new JSONObject(response);
			response = json.getJSONArray("projects").toString();
		}
		projects = processJSONArray(response, Project.class);

		// Each project gets back-references so that it can send its own requests later.
		for (Project project : projects) {
			project.setDatabase(database);
			project.setCommunicator(this);
		}
		return projects;
	}

	/**
	 * Searches the Jira server for Issues matching the given JQL Query. The first page is requested first, then all remaining pages.
	 * 
	 * @param jiraQuery
	 *            appropriate JQL Query
	 * @param table
	 *            the table the issues are assigned to
	 * @param additionalNotEncodedQueryParams
	 *            query parameters appended to the request without encoding
	 * @return A list of issues.
	 * @throws ConnectionException
	 */
	public List<? extends ITableEntryAdapter> getIssuesForQuery(String jiraQuery, ITableAdapter table, String additionalNotEncodedQueryParams)
			throws ConnectionException {
		// The first call fetches page one with first=true and records secondRun. The second call
		// goes on from there to the end. Neither call notifies listeners. With maxResults 50,
		// pages start at 0, then 50, 100 and so on, until a page holds no issues.
		List<ITableEntryAdapter> issues = (List<ITableEntryAdapter>) getIssuesForQuery(jiraQuery, table, true, false, new AtomicBoolean(false),
				additionalNotEncodedQueryParams);
		// addAll works because every return path of the six-argument overload hands back an
		// ArrayList.
		issues.addAll(getIssuesForQuery(jiraQuery, table, false, false, new AtomicBoolean(false), additionalNotEncodedQueryParams));
		return issues;
	}

	/**
	 * Listeners are notified for each page of a follow-up run, and no extra query parameters are
	 * added. first chooses between a single first page and the remaining pages.
	 */
	public List<? extends ITableEntryAdapter> getIssuesForQuery(String jiraQuery, ITableAdapter table, boolean first) throws ConnectionException {
		return getIssuesForQuery(jiraQuery, table, first, true, new AtomicBoolean(false), "");
	}

	/**
	 * Same as the overload above, with a stop flag owned by the caller that ends paging between
	 * requests.
	 */
	public List<? extends ITableEntryAdapter> getIssuesForQuery(String jiraQuery, ITableAdapter table, boolean first, AtomicBoolean stop)
			throws ConnectionException {
		return getIssuesForQuery(jiraQuery, table, first, true, stop, "");
	}

	public List<? extends ITableEntryAdapter> getIssuesForQuery(String jiraQuery, ITableAdapter table, boolean first, boolean shallNotify,
			AtomicBoolean stop, String additionalNotEncodedQueryParams) throws ConnectionException {
		// If stop is already set, an empty list comes back and no request is sent.
		if (!connect() || stop.get()) {
			return new ArrayList<>();
		}
		JSONObject response = null;
		// A follow-up run starts where the last first-page call ended. On a fresh instance
		// secondRun is 0, so it starts from the beginning.
		int startAt = first ? 0 : secondRun;
		List<ITableEntryAdapter> issues = new ArrayList<>();
		// The JQL is encoded in form style: project = A becomes project+%3D+A.
		// additionalNotEncodedQueryParams is appended raw, so it must already be encoded and begin
		// with & to form its own parameter.
		jiraQuery = encodeQuery(jiraQuery);
		try {
			do {
				if (stop.get()) {
					return issues;
				}
				response = new JSONObject(restGetRequest("search?jql=" + jiraQuery + "&startAt=" + startAt + additionalNotEncodedQueryParams,
						API.DEFAULT));
				// The offset advances by the page size the server reports, and 50 is used when the
				// response does not include one.
				int maxResult = response.has("maxResults") ? response.getInt("maxResults") : 50;
				startAt += maxResult;
				if (stop.get()) {
					return issues;
				}
				List<? extends ITableEntryAdapter> rawIssues = processJSONArray(response.getJSONArray("issues").toString(), Issue.class);
				setTableForIssues(rawIssues, table);
				issues.addAll(rawIssues);
				// A first-page call stops after one page and records where the next run starts. It
				// does not notify anyone.
				if (first) {
					secondRun = startAt;
					return issues;
				} else if (stop.get()) {
					return issues;
				} else if (shallNotify) {
					// Listeners get each page as it arrives, and the full list is still returned
					// at the end.
					notifyListeners(rawIssues, table);
				}
			} while (response.getJSONArray("issues").length() > 0);
		} catch (JSONException e) {
			Logger.error(e);
			if (response == null) {
				throw new ConnectionException("Something went wrong! No response");
			}
			try {
				String errors = response.getJSONArray("errorMessages").toString();
				throw new ConnectionException(errors);
			} catch (JSONException e1) {
				throw new ConnectionException("Something went wrong!");
			}
		}
		return issues;
	}

	@SuppressWarnings("unchecked")
	private void notifyListeners(List<? extends ITableEntryAdapter> issues, ITableAdapter table) {
		for (FilteredIssues listener : listeners) {
			if (listener.equals(table)) {
				listener.moreIssues((List<ITableEntryAdapter>) issues);
			}
		}
	}

	private void setTableForIssues(List<? extends ITableEntryAdapter> issues, ITableAdapter table) {
		// The cast holds because each caller passes lists that processJSONArray built with
		// Issue.class.
		for (Issue issue : (List<Issue>) issues) {
			issue.setTable(table);
		}
	}

	public List<Field> getFields() throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		// Not cached: each call sends a new request.
		return processJSONArray(restGetRequest("field", API.DEFAULT), Field.class);
	}

	@SuppressWarnings("deprecation")
	public List<Field> getFieldsFor(Project project) throws ConnectionException {
		// Created on first use. One createmeta download fills entries for every project it lists,
		// so later calls for any of those projects are answered from memory.
		if (fieldMap == null) {
			fieldMap = new HashMap<>();
		}
		// Lookup uses the project's self value, which has to equal the self string in createmeta
		// exactly.
		if (fieldMap.get(project.self) != null) {
			return new ArrayList<Field>(fieldMap.get(project.self).values());
		}
		JSONObject jsonObject = new JSONObject(restGetRequest("issue/createmeta?expand=projects.issuetypes.fields", API.DEFAULT));
		JSONArray projects = jsonObject.getJSONArray("projects");
		for (int i = 0; i < projects.length(); i++) {
			Map<String, Field> fieldset = new HashMap<>();
			JSONObject proj = projects.getJSONObject(i);
			JSONArray issuetypes = proj.getJSONArray("issuetypes");
			for (int j = 0; j < issuetypes.length(); j++) {
				JSONObject issuetypeJson = issuetypes.getJSONObject(j);
				JSONObject fields = issuetypeJson.getJSONObject("fields");
				Project projectToFill = null;
				// createmeta projects are matched to loaded projects by name, which needs
				// this.projects to have been filled by an earlier getProjects.
				for (Project registeredProject : this.projects) {
					if (proj.getString("name").equals(registeredProject.getName())) {
						projectToFill = registeredProject;
						break;
					}
				}
				if (projectToFill != null) {
					// An issue type the project does not know yet is mapped from the createmeta
					// JSON and appended to the project, so this method can grow a project's list
					// of issue types.
					IssueType issuetype = projectToFill.getIssuetype(issuetypeJson.getString("name"));
					if (issuetype == null) {
						try {
							issuetype = objectMapper.readValue(issuetypeJson.toString(), IssueType.class);
							projectToFill.issuetypes.add(issuetype);
						} catch (IOException e) {
							Logger.error("Problems creating IssueType", e);
						}
					}
					for (String key : fields.keySet()) {
						try {
							// Each field is also added to its issue type. The per-project set
							// keeps the first field seen for each id, so a field shared by several
							// issue types appears only once.
							Field field = objectMapper.readValue(fields.get(key).toString(), Field.class);
							field.setKey(key);
							if (issuetype != null) {
								if (issuetype.fields == null) {
									issuetype.fields = new HashSet<>();
								}
								issuetype.fields.add(field);
							}
							if (fieldset.get(field.id) != null) {
								continue;
							} else {
								fieldset.put(field.id, field);
							}
						} catch (JSONException | IOException e) {
							Logger.error(e.getLocalizedMessage(), e);
							// One unreadable field ends the whole call with an exception, but
							// projects already processed stay cached.
							throw new ConnectionException(e.getLocalizedMessage(), e);
						}
					}
				} else {
					Logger.warn("Not registered Project found in createmeta.");
				}
			}
			// A createmeta project with no loaded counterpart still gets an entry, an empty map,
			// so later calls for it return an empty list without a new request.
			fieldMap.put(proj.getString("self"), fieldset);
		}
		Map<String, Field> fields = fieldMap.get(project.self);
		// A project that createmeta does not list has no entry. It gets an empty list, and the
		// next call downloads createmeta again.
		if (fields == null) {
			return new ArrayList<Field>();
		}
		return new ArrayList<Field>(fields.values());
	}

	/**
	 * @return a list containing all filter from Jira
	 * @throws ConnectionException
	 */
	public List<Filter> getFilter() throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		// The user's own filters and the favourites are merged. filterids records the ids already
		// seen, so each later entry with a repeated id is collected for removal and the first
		// occurrence of each id is kept.
		List<Filter> filter = processJSONArray(restGetRequest("filter", API.DEFAULT), Filter.class);
		filter.addAll(processJSONArray(restGetRequest("filter/favourite", API.DEFAULT), Filter.class));
		ArrayList<String> filterids = new ArrayList<>();
		ArrayList<Filter> filterToRemove = new ArrayList<>();

		for (Filter filterItem : filter) {
			if (filterids.contains(filterItem.id)) {
				filterToRemove.add(filterItem);
			} else {
				filterids.add(filterItem.id);
			}
		}
		filter.removeAll(filterToRemove);
		return filter;
	}

	/**
	 * @param filterID
	 *            the filter to search the columns for
	 * @return a list containing the columns
	 * @throws ConnectionException
	 */
	public List<ColumnLabel> getFilterColumns(String filterID) throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		// filterID goes into the path exactly as given.
		return processJSONArray(restGetRequest("filter/" + filterID + "/columns", API.DEFAULT), ColumnLabel.class);
	}

	/**
	 * @return a list containing the columns visible to the current user
	 * @throws ConnectionException
	 */
	public List<ColumnLabel> getUserColumns() throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		return processJSONArray(restGetRequest("user/columns", API.DEFAULT), ColumnLabel.class);
	}

	/**
	 * @param boardid
	 * @return List of filter containing the Quickfilter found for the given Board
	 * @throws ConnectionException
	 */
	public List<Filter> getQuickFilter(String boardid) throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		// Uses the agile API. The quick filters are under values in the response object, not at
		// the top level.
		String response = restGetRequest("board/" + boardid + "/quickfilter", API.AGILE);
		if (response.equals(NOT_FOUND)) {
			return new ArrayList<>();
		}
		JSONObject jobject = new JSONObject(response);
		return processJSONArray(jobject.getJSONArray("values").toString(), Filter.class);
	}

	private String encodeQuery(String jiraQuery) {
		try {
			// Every Java platform must support UTF-8, so the empty-string fallback is not reached
			// in practice.
			jiraQuery = URLEncoder.encode(jiraQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(e.getLocalizedMessage(), e.getCause());
			e.printStackTrace();
			return "";
		}
		return jiraQuery;
	}

	public String getHost() {
		return host;
	}

	/**
	 * @return All projects from the Jira server
	 * @param withIssueTypes
	 * @throws ConnectionException
	 */
	public List<IDatabaseItemAdapter> getProjectsAsTables(boolean withIssueTypes) throws ConnectionException {
		// Wraps each project in a ProjectTable whose query selects that project's issues; for key
		// ABC the query is project=ABC. The local list shadows the projects field and leaves the
		// cache as it is.
		ArrayList<IDatabaseItemAdapter> projects = new ArrayList<>();
		for (Project project : getProjects(withIssueTypes)) {
			projects.add(new ProjectTable(project.getName(), project.key, project, this, "project=" + project.key));
		}
		return projects;
	}

	public IDatabaseItemAdapter getProjectTableForPath(String uniqueID) throws ConnectionException {
		try {
			// Everything before project/ in uniqueID is dropped, and the rest is appended to the
			// default API path, so an id ending in project/10000 requests project/10000. Without
			// project/ in the id, indexOf gives -1 and substring throws. A NOT_FOUND body is not
			// JSON, so readValue fails and the failure comes out as a ConnectionException.
			Project project = objectMapper.readValue(restGetRequest(uniqueID.substring(uniqueID.indexOf("project/")), API.DEFAULT), Project.class);
			project.setDatabase(database);
			project.setCommunicator(this);
			return new ProjectTable(project.getName(), project.key, project, this, "project=" + project.key);
		} catch (IOException e) {
			Logger.error(e.getLocalizedMessage(), e.getCause());
			e.printStackTrace();
			throw new ConnectionException("Could not retrieve Project from Database", e.getCause());
		}
	}

	public List<IssueLinkType> getIssueLinkTypes() throws ConnectionException {
		// Cached after the first parsed response. A NOT_FOUND answer is not cached and is
		// requested again on the next call.
		if (issueLinkTypes != null) {
			return issueLinkTypes;
		}
		String response = restGetRequest("issueLinkType", API.DEFAULT);
		if (response.equals(NOT_FOUND)) {
			return new LinkedList<>();
		}
		JSONObject jobject = new JSONObject(response);
		issueLinkTypes = processJSONArray(jobject.getJSONArray("issueLinkTypes").toString(), IssueLinkType.class);
		return issueLinkTypes;
	}

	public List<IssueType> getIssueTypes() throws ConnectionException {
		if (issueTypes != null) {
			return issueTypes;
		}
		// An empty result is cached here too, including the one produced from NOT_FOUND.
		issueTypes = processJSONArray(restGetRequest("issuetype", API.DEFAULT), IssueType.class);
		return issueTypes;
	}

	/**
	 * @return all Boards from the Jira server
	 */
	public List<Board> getBoards() throws ConnectionException {
		// The offset advances by the number of boards actually received, and the server's isLast
		// flag ends the paging.
		if (!connect()) {
			return new ArrayList<>();
		}
		boolean isLast = false;
		JSONObject response = null;
		List<Board> boards = new ArrayList<>();
		int startAt = 0;
		do {
			response = new JSONObject(restGetRequest("board?startAt=" + startAt, API.AGILE));
			JSONArray values = response.getJSONArray("values");
			// an empty page also ends the paging
			isLast = response.getBoolean("isLast") || values.length() == 0;
			startAt += values.length();
			boards.addAll(processJSONArray(values.toString(), Board.class));
		} while (!isLast);
		// Back-references let each board send its own requests later.
		for (Board board : boards) {
			board.setDatabase(database);
			board.setCommunicator(this);
		}
		return boards;
	}

	/**
	 * Pages by maxResults until a page comes back empty. The table is set once all pages are
	 * collected, and listeners are not notified.
	 */
	public List<? extends ITableEntryAdapter> getIssuesForBoard(String id, ITableAdapter board) throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		int startAt = 0;
		List<Issue> issues = new ArrayList<>();
		JSONObject response = null;
		do {
			response = new JSONObject(restGetRequest("board/" + id + "/issue" + "?startAt=" + startAt, API.AGILE));
			startAt += response.getInt("maxResults");
			issues.addAll(processJSONArray(response.getJSONArray("issues").toString(), Issue.class));
		} while (response.getJSONArray("issues").length() > 0);
		setTableForIssues(issues, board);
		return issues;
	}

	/**
	 * Same paging as getIssuesForBoard, limited to one sprint of the board.
	 */
	public List<Issue> getIssuesForSprint(String boardid, String sprintid, ITableAdapter board) throws ConnectionException {
		if (!connect()) {
			return new ArrayList<>();
		}
		int startAt = 0;
		List<Issue> issues = new ArrayList<>();
		JSONObject response = null;
		do {
			response = new JSONObject(restGetRequest("board/" + boardid + "/sprint/" + sprintid + "/issue" + "?startAt=" + startAt, API.AGILE));
			startAt += response.getInt("maxResults");
			issues.addAll(processJSONArray(response.getJSONArray("issues").toString(), Issue.class));
		} while (response.getJSONArray("issues").length() > 0);
		setTableForIssues(issues, board);
		return issues;
	}

	public HashMap<String, String> getColumnFilter(String boardid) throws ConnectionException {
		if (!connect()) {
			return new HashMap<>();
		}
		HashMap<String, String> columnFilter = new HashMap<String, String>();
		JSONObject configuration = new JSONObject(restGetRequest("board/" + boardid + "/configuration", API.AGILE));
		JSONObject columnConfig = configuration.getJSONObject("columnConfig");
		JSONArray cols = null;
		if (columnConfig != null) {
			cols = columnConfig.getJSONArray("columns");
		}
		if (cols != null) {
			for (int i = 0; i < cols.length(); i++) {
				JSONObject col = cols.getJSONObject(i);
				JSONArray statuses = col.getJSONArray("statuses");
				if (statuses.length() >= 1) {
					// Builds one JQL string per column from the board filter and the column's
					// statuses. Filter 12 with statuses 1 and 3 gives filter=12 and status=1 or
					// status=3.
					String jql = "filter=" + configuration.getJSONObject("filter").getString("id") + " and status=" + statuses.getJSONObject(0).getString("id");
					for (int j = 1; j < statuses.length(); j++) {
						JSONObject status = statuses.getJSONObject(j);
						jql += (" or status=" + status.getString("id"));
					}
					// Columns are keyed by name, so when two columns share a name only the later
					// one remains.
					columnFilter.put(col.getString("name"), jql);
				} else {
					// A column without statuses gets only the filter clause.
					columnFilter.put(col.getString("name"), "filter=" + configuration.getJSONObject("filter").getString("id"));
				}
			}
		} else {
			return columnFilter;
		}
		return columnFilter;
	}

	/**
	 * Queries the Jira Rest API for swimlanes in Boardid.
	 * 
	 * @param boardid
	 * @return a HashMap containing the swimlane name as key and the corresponding query string as value. Empty HashMap if not connected to resource or if
	 *         the board has no custom swimlanes
	 */
	public HashMap<String, String> getSwimlaneQueries(String boardid) throws ConnectionException {
		if (!connect()) {
			return new HashMap<>();
		}
		HashMap<String, String> swimlaneQueries = new HashMap<String, String>();

		// Reads the board's GreenHopper allData.json. Only the custom swimlane strategy carries
		// named queries.
		JSONObject configuration = new JSONObject(restGetRequest("allData.json?rapidViewId=" + boardid, API.GREENHOPPER));
		JSONObject swimlanesData = configuration.getJSONObject("swimlanesData");
		if (!"custom".equals(swimlanesData.getString("swimlaneStrategy"))) {
			// only custom swimlanes are caught
			return swimlaneQueries;
		}
		JSONObject customSwimlanesData = swimlanesData.getJSONObject("customSwimlanesData");
		if (customSwimlanesData == null) {
			return swimlaneQueries;
		}
		JSONArray swimlanes = customSwimlanesData.getJSONArray("swimlanes");
		if (swimlanes == null) {
			return swimlaneQueries;
		}

		for (int i = 0; i < swimlanes.length(); i++) {
			JSONObject swimlane = swimlanes.getJSONObject(i);
			// A later swimlane with a name already used replaces the earlier one.
			swimlaneQueries.put(swimlane.getString("name"), swimlane.getString("query"));
		}
		return swimlaneQueries;
	}

	/**
	 * Queries the Jira Rest API for sprints in Boardid.
	 * 
	 * @param boardid
	 * @return a HashMap containing the sprint name as key and the corresponding sprint id. Empty HashMap if not connected to resource
	 */
	public HashMap<String, String> getSprintsInformation(String boardid) throws ConnectionException {
		if (!connect()) {
			return new HashMap<>();
		}
		HashMap<String, String> sprintsInfo = new HashMap<String, String>();

		JSONObject configuration = new JSONObject(restGetRequest("allData.json?rapidViewId=" + boardid, API.GREENHOPPER));
		JSONObject sprintsData = configuration.getJSONObject("sprintsData");
		if (sprintsData == null) {
			return sprintsInfo;
		}
		JSONArray sprints = sprintsData.getJSONArray("sprints");
		if (sprints == null) {
			return sprintsInfo;
		}
		for (int i = 0; i < sprints.length(); i++) {
			JSONObject sprint = sprints.getJSONObject(i);
			// The id is read with get and toString, so a numeric id such as 42 and a string id
			// both become text.
			sprintsInfo.put(sprint.getString("name"), sprint.get("id").toString());
		}
		return sprintsInfo;
	}

	public void createIssues(Map<String, Map<String, String>> issueLinkInfo, Project selectedProject, IssueType selectedIssueType,
			Map<String, Map<Field, String>> issuecreateInfos) throws ConnectionException {
		// The keys of issueLinkInfo drive the loop. Each key names one test and must also be a key
		// in issuecreateInfos, whose field mapping builds that test's issue.
		for (Map.Entry<String, Map<String, String>> testinfo : issueLinkInfo.entrySet()) {
			JsonNode response = createIssue(selectedProject, selectedIssueType, testinfo.getKey(), issuecreateInfos.get(testinfo.getKey()));
			// The first failed creation stops the export. Issues created before it remain, and
			// later tests are not tried.
			if (!responseGood(response)) {
				msgService.putMsg("Problem while exporting, response was: " + response, 0);
				Logger.error("Problem while exporting, response was: " + response);
				return;
			}
			Logger.trace("Issue created successful");
			for (Map.Entry<String, String> linkinfo : testinfo.getValue().entrySet()) {
				// Link types for one linked issue are joined with ;;, so A;;B creates two links
				// between that issue and the new one.
				for (String issueLinkType : linkinfo.getValue().split(";;")) {
					checkAndCreateIssueLink(issueLinkType, linkinfo.getKey(), response.getObject().getString("key"));
				}
			}
			// createIssue skips attachment fields, so they are uploaded here once the issue
			// exists, one file per line of the value. Carriage returns are removed, so lists
			// separated by CRLF work as well.
			for (Map.Entry<Field, String> entry : issuecreateInfos.get(testinfo.getKey()).entrySet()) {
				if (entry.getKey().key.equals("attachment") && entry.getKey().schema.system != null && entry.getKey().schema.system.equals("attachment")) {
					for (String filepath : entry.getValue().split("\n")) {
						addAttachment(response.getObject().getString("key"), filepath.replace("\r", ""));
					}
				}
			}
		}

	}

	/**
	 * Creates a attachment to the given Jira Issue.
	 * 
	 * @param issuekey
	 *            the Jira ID for the Issue.
	 * @param filepath
	 *            a filepath to the file which shall be loaded up as attachment.
	 */
	private void addAttachment(String issuekey, String filepath) {
		if (filepath == null || issuekey == null) {
			msgService.putMsg("Filepath was non existent, no attachment added to " + issuekey, 1);
			Logger.error("Filepath was non existent, no attachment added to " + issuekey);
			return;
		}
		File file = null;
		try {
			// The path is tried first as a URI, such as a file: URI. new File(URI) throws
			// IllegalArgumentException for non-file or relative URIs, and that case is treated as
			// not a URI.
			file = (new File(new URI(filepath))).exists() ? (new File(new URI(filepath))) : null;
		} catch (URISyntaxException | IllegalArgumentException e) {
			Logger.trace("Given filepath for adding Attachment to Jira Issue was not an URI.");
		}
		// Otherwise the text is used as a plain path, and a relative path is resolved against the
		// working directory.
		file = file == null ? new File(filepath) : file;
		if (!file.exists()) {
			msgService.putMsg("Filepath must be absolut. File " + filepath + " was not found, no attachment added to " + issuekey, 1);
			Logger.error("Filepath must be absolut. File " + filepath + " was not found, no attachment added to " + issuekey);
			return;
		}
		try {
			// Only a UnirestException is logged; the server's answer to the upload is not
			// inspected.
			Unirest
					.post(protocoll + "://" + host + ":" + port + "/" + path + API.DEFAULT.getPath() + "issue/" + issuekey + "/attachments")
					.header("X-Atlassian-Token", "nocheck")
					.header("Authorization", "Basic " + encoding)
					.field("file", file).asJson();
		} catch (UnirestException e) {
			Logger.error("Problem while adding attachment", e);
		}
	}

	/**
	 * Builds the create payload. Required fields go under fields, and optional ones go under
	 * update with an add or set operation; project and issue type are given by id. Returns null
	 * without sending a request when a required value fails, and otherwise returns the response
	 * body from postRequest.
	 */
	private JsonNode createIssue(Project selectedProject, IssueType selectedIssueType, String testname, Map<Field, String> mappings) {
		final JsonNodeFactory jnf = JsonNodeFactory.instance;
		final ObjectNode payload = jnf.objectNode();
		final ObjectNode update = payload.putObject("update");
		final ObjectNode fields = payload.putObject("fields");
		final ObjectNode project = fields.putObject("project");
		project.put("id", selectedProject.id);

		final ObjectNode issuetype = fields.putObject("issuetype");
		issuetype.put("id", selectedIssueType.id);

		for (Map.Entry<Field, String> entry : mappings.entrySet()) {
			// Entries with a null field or an empty value add nothing to the payload.
			if (entry == null || entry.getKey() == null) {
				continue;
			} else if (entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			Field field = entry.getKey();
			// Attachments need an existing issue, so createIssues uploads them afterwards.
			if (field.key.equals("attachment") && field.schema.system != null && field.schema.system.equals("attachment")) {
				continue;
			}
			// plainValue marks values sent as they are, rather than as an object with an id, name
			// or key. These are scalar types, or arrays whose items are scalar.
			boolean plainValue = field.schema.type.equals("number") || field.schema.type.equals("datetime") || field.schema.type.equals("string")
					|| field.schema.type.equals("any") || field.schema.type.equals("date")
					|| (field.schema.items != null && (field.schema.items.equals("number") || field.schema.items.equals("datetime")
							|| field.schema.items.equals("string") || field.schema.items.equals("any")));
			ArrayNode array = null;
			ObjectNode op = null;
			String check = null;
			boolean fail = false;
			boolean isArray = false;

			// The replacement runs only when the summary holds a newline. The summary is
			// then cut to 255 characters, so 300 characters become 255. setValue writes the
			// changed text back into the caller's map.
			if (field.key.equals("summary") && entry.getValue() != null && entry.getValue().indexOf("\n") >= 0) {
				String summary = entry.getValue().replaceAll("\n", " ");
				summary = summary.length() >= 255 ? summary.substring(0, 255) : summary;
				entry.setValue(summary);
				Logger.warn("Creating issue with newline characters in summary. Newline characters were replaced by spaces.");
			}

			// create arraynode for multiple input values (like components, versions)
			if (field.schema.type.equals("array") && field.required) {
				// A required array field gets its JSON array here, and the branches below fill it.
				array = fields.putArray(field.key);
				isArray = true;
			}

			// required plain values are set directly, other values have to match the allowed values
			if (plainValue && field.required) {
				// Required plain values are checked and written directly, with numbers parsed as
				// float, so 3 is sent as 3.0. An invalid required plain value is left out without
				// stopping the creation.
				if (isValueCorrect(field, entry.getValue())) {
					if (isArray) {
						ObjectNode arrayObject = jnf.objectNode();
						if (field.schema.type.equals("number")) {
							arrayObject.put(field.key, Float.parseFloat(entry.getValue()));
						} else {
							arrayObject.put(field.key, entry.getValue());
						}
						array.add(arrayObject);
						continue;
					} else if (field.schema.type.equals("number")) {
						fields.put(field.key, Float.parseFloat(entry.getValue()));
						continue;
					} else {
						fields.put(field.key, entry.getValue());
						continue;
					}
				}
				continue;
			} else if (field.allowedValues != null && !field.allowedValues.isEmpty()) {
				for (Jiraobject jobj : field.allowedValues) {
					// The value may name an allowed value by id or by name, and check records
					// which one matched; the loop stops at the first match. An allowed value with
					// id 2 and name High, given the input High, sets check to name.
					check = jobj.id.equals(entry.getValue()) ? "id" : jobj.name.equals(entry.getValue()) ? "name" : null;
					fail = check == null;
					if (!fail) {
						break;
					}
				}
			} else if (field.autoCompleteUrl != null) {
				// Suggestions are fetched from the field's autoCompleteUrl with the same
				// credentials. If that request fails, the field is skipped entirely.
				com.mashape.unirest.http.HttpResponse<JsonNode> response = null;
				try {
					response = Unirest.get(field.autoCompleteUrl).header("Accept", "application/json")
							.header("Content-Type", "application/json")
							.header("Authorization", "Basic " + encoding).asJson();
				} catch (UnirestException e) {
					Logger.error("Problems getting allowed or suggested values", e);
					continue;
				}
				JsonNode bodyJson = response.getBody();
				if (bodyJson.isArray()) {
					JSONArray allowedValuesArray = bodyJson.getArray();
					for (int i = 0; i < allowedValuesArray.length(); i++) {
						JSONObject allowedValue = allowedValuesArray.getJSONObject(i);
						// A suggestion counts only if its name equals the value, and check then
						// becomes name.
						if (allowedValue.has("name") && allowedValue.getString("name").equals(entry.getValue())) {
							check = allowedValue.has("name") && allowedValue.getString("name").equals(entry.getValue()) ? "name"
									: allowedValue.has("id") && allowedValue.getString("id").equals(entry.getValue()) ? "id" : null;
						}
						fail = check == null;
						if (!fail) {
							break;
						}
					}
				} else if (field.key.equals("labels") && field.schema.system != null && field.schema.system.equals("labels")) {
					// nothing to do for labels at this time
				} else {
					Logger.debug("Unsupported autoCompleteUrl case. field: " + field.key + "; value: " + entry.getValue() + "; URL: " + field.autoCompleteUrl);
				}
			} else if (field.required && field.schema.type.equals("issuelink")) {
				// key is wanted
				check = "key";
			} else {
				// Totally unsupported case
				fail = !plainValue;
				if (fail) {
					Logger.error("A not supported case. Field: " + field.key + "; type: " + field.schema.type + "; Value: " + entry.getValue());
				}
			}

			// not required fields can be ignored but will be logged / messaged
			if (fail && field.hasDefaultValue) {
				// The field is left out of the payload, and the message tells the user the default
				// applies.
				msgService.putMsg("Value: " + entry.getValue() + " was not allowed. Default value for field " + field.getTitle() + " was set.", 1);
				continue;
			} else if (fail && field.required) {
				// A required field that fails stops this issue: null is returned, and createIssues
				// then ends the export.
				msgService.putMsg("Missing or incorrect Required field value. No Issue was created for Test with ID:" + testname + "; required field: "
						+ field.getTitle() + "; Value: " + entry.getValue(), 0);
				return null;
			} else if (fail && plainValue) {
				// try export anyway
				Logger.debug("There was a fail but trying to export as plainvalue");
			} else if (fail) {
				msgService.putMsg("Value: " + entry.getValue() + " for field " + field.getTitle() + " was ignored.", 1);
				continue;
			}

			// Optional fields go under update, and add is preferred over set when the field allows
			// both.
			if (!field.required) {
				String operation = field.operations.contains("add") ? "add" : field.operations.contains("set") ? "set" : null;
				if (operation == null) {
					msgService.putMsg("No operation found for field:" + field.getTitle(), 1);
					continue;
				}
				ArrayNode newfield = update.putArray(field.key);
				ObjectNode updateObject = newfield.addObject();
				// For plain values, update gets key: [{op: value}]. An invalid value removes that
				// array again, so no empty operation is sent.
				if (plainValue) {
					if (isValueCorrect(field, entry.getValue())) {
						if (field.schema.type.equals("number")) {
							updateObject.put(operation, Float.parseFloat(entry.getValue()));
						} else {
							updateObject.put(operation, entry.getValue());
						}
						continue;
					} else {
						update.remove(field.key);
						continue;
					}
				} else {
					// Non-plain optional values get an operation object, which the final step
					// fills with the matched reference.
					op = updateObject.putObject(operation);
				}
			}

			// Writes the matched reference. Required arrays get {check: value} elements, a
			// required single field becomes fields.key = {check: value}, and an optional one fills
			// its operation, giving update.key = [{add: {name: value}}] for a name match.
			if (fail) {
				continue;
			} else if (field.required && isArray) {
				ObjectNode arrayObject = jnf.objectNode();
				arrayObject.put(check, entry.getValue());
				array.add(arrayObject);
			} else if (field.required) {
				ObjectNode newField = fields.putObject(field.key);
				newField.put(check, entry.getValue());
			} else {
				op.put(check, entry.getValue());
			}
		}
		// Posts the payload to the issue resource of the default API.
		return postRequest(payload, "issue");
	}

	private boolean isValueCorrect(Field field, String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		// For arrays the item type decides, so the value of a number-array field is checked as a
		// number.
		String type = field.schema.type.equals("array") ? field.schema.items : field.schema.type;
		switch (type) {
		case "number":
			try {
				Float.parseFloat(value);
			} catch (NumberFormatException e) {
				msgService.putMsg("Incorrect number value was ignored for the field: " + field.getTitle(), 1);
				return false;
			}
			break;
		case "datetime":
			// The value must match this pattern, which includes milliseconds and a numeric zone
			// offset.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			try {
				format.parse(value);
			} catch (ParseException e) {
				msgService.putMsg("Incorrect datetime format. Format must be yyyy-MM-dd'T'HH:mm:ss.SSSZ. Not set field: " + field.getTitle(), 1);
				return false;
			}
			break;
		case "date":
			// Only the layout of the digits is checked.
			if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
				break;
			} else {
				msgService.putMsg("Incorrect date format. Format must be yyyy-mm-dd. Not set field: " + field.getTitle(), 1);
				return false;
			}
		case "string":
			break;
		case "any":
			// any values pass, with only a hint to the user.
			msgService.putMsg("In case of an error please check the mapped value for the field: " + field.getTitle(), 1);
			break;
		// Any other type passes unchecked.
		default:
			// There should not be anything
		}
		return true;
	}

	/**
	 * Resolves linktype against each link type's inward or outward text, and the first match wins.
	 * If linktype equals a type's inward text, issue a becomes the outward issue and b the inward
	 * one; for the outward text the roles swap. An unknown linktype creates no link and reports
	 * nothing.
	 */
	public void checkAndCreateIssueLink(String linktype, String issuekey_a, String issuekey_b) throws ConnectionException {
		String linktypename = null;
		String outwardIsue = null;
		String inwardIssue = null;
		for (IssueLinkType type : getIssueLinkTypes()) {
			boolean in;
			if (type.inward.equals(linktype)) {
				in = true;
			} else if (type.outward.equals(linktype)) {
				in = false;
			} else {
				continue;
			}
			linktypename = type.name;
			outwardIsue = in ? issuekey_a : issuekey_b;
			inwardIssue = in ? issuekey_b : issuekey_a;
			break;
		}
		if (linktypename == null) {
			return;
		}
		createIssueLink(inwardIssue, outwardIsue, linktypename);
	}

	private boolean responseGood(JsonNode response) {
		// Jira's error bodies hold errorMessages or errors. A success must also hold the new
		// issue's key, which createIssues reads next.
		if (response == null || response.getObject().has("errorMessages") || response.getObject().has("errors")) {
			return false;
		} else if (response.getObject() == null || !response.getObject().has("key")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The link type is given by name, and the response to the post is not used.
	 */
	private void createIssueLink(String inwardIssue, String outwardIsue, String linktype) {
		final JsonNodeFactory jnf = JsonNodeFactory.instance;

		final ObjectNode payload = jnf.objectNode();
		final ObjectNode type = payload.putObject("type");
		type.put("name", linktype);
		final ObjectNode inwardIssueNode = payload.putObject("inwardIssue");
		inwardIssueNode.put("key", inwardIssue);
		final ObjectNode outwardIssueNode = payload.putObject("outwardIssue");
		outwardIssueNode.put("key", outwardIsue);
		postRequest(payload, "issueLink");
	}

	private JsonNode postRequest(ObjectNode payload, String request) {
		// body(payload) makes Unirest serialize the ObjectNode through its global object mapper,
		// so the mapper has to be installed first.
		setObjectMapper();
		com.mashape.unirest.http.HttpResponse<JsonNode> response = null;
		try {
			response = Unirest.post(protocoll + "://" + host + ":" + port + "/" + path + API.DEFAULT.getPath() + request)
					.header("Accept", "application/json").header("Content-Type", "application/json")
					.header("Authorization", "Basic " + encoding).body(payload).asJson();
		} catch (UnirestException e) {
			e.printStackTrace();
			Logger.error(e.getLocalizedMessage(), e);
		}
		// A transport failure is logged and gives null. HTTP error statuses still return their
		// body, which responseGood then inspects.
		return response == null ? null : response.getBody();
	}

	/**
	 * Installs a Unirest-wide mapper backed by this instance's Jackson mapper. The setting is
	 * global, so an install from another instance replaces it.
	 */
	private void setObjectMapper() {
		if (isObjectMapperSet) {
			return;
		}
		Unirest.setObjectMapper(new com.mashape.unirest.http.ObjectMapper() {
			@Override
			public <T> T readValue(String value, Class<T> valueType) {
				try {
					return objectMapper.readValue(value, valueType);
				} catch (IOException e) {
					// Unirest's mapper methods declare no checked exceptions, so Jackson's
					// IOException is wrapped in an unchecked one.
					throw new RuntimeException(e);
				}
			}

			@Override
			public String writeValue(Object value) {
				try {
					return objectMapper.writeValueAsString(value);
				} catch (JsonProcessingException e) {
					throw new RuntimeException(e);
				}
			}
		});
		isObjectMapperSet = true;
	}
}
