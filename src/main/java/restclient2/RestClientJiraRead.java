package restclient2;

import com.zalnono.shared.connector.jira.impl.Field;
import com.zalnono.shared.connector.jira.impl.Issue;
import com.zalnono.shared.connector.jira.impl.IssueType;
import com.zalnono.shared.connector.jira.impl.Project;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import telmeMex.Attachment;
import telmeMex.Comment;
import com.zalnono.shared.connector.jira.impl.Filter;
import telmeMex.IssueResponse;
import telmeMex.ProjectComponents;
import telmeMex.Transition;
import telmeMex.Worklogs;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static read helpers. Each call sends one GET with the given client and context, reads the whole
 * body as a string and maps it with Jackson.
 */
public class RestClientJiraRead {

    /**
     * The context must exist before test runs, because test passes Registration.context along with
     * the request.
     */
    public static void main(String[] args) throws ClientProtocolException, IOException {
    	 
    	 // setting up the credentials for the actual test and generating an Httpcontext 
    	 Registration.setServerConnection();
    	  
    	 // generating an http client to connect to the server
    	 try {
    		
    		 // The client is built without credentials; authentication comes only from the context
    		 // passed to execute.
    		 CloseableHttpClient client = HttpClientBuilder.create().build();
    		 
    		 test(client, Registration.context);
    		 client.close();
						
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    
    }
    
    
    /**
     * Prints the raw body of one project lookup for a manual check; the project key is fixed in
     * the URL.
     */
    public static void test(HttpClient connected, HttpClientContext user) throws ClientProtocolException, IOException, JSONException{
	   	   HttpGet httpget = new HttpGet(Registration.JIRA_REST_URL + "/project/" + "SD");
	   	   HttpResponse response = connected.execute(httpget, user);
	   	   
	   	   //extract string from Httpresponse instance
	   	   String strResponse = getStringFromResponse(response);
	   	   System.out.println(strResponse);
    }
    
    /**
     * Get a specific Project form the server
     * @param connected
     * @param user
     * @param projectName
     * @return
     * @throws JSONException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static Project getSingleProject(HttpClient connected, HttpClientContext user, String projectName)
            throws JSONException, ClientProtocolException, IOException {

        // projectName goes into the path as is, so it must already be URL-safe.
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "project/" + projectName), user);
        String strResponse = getStringFromResponse(response);

        // With default settings an unknown property in the response throws, unless Project itself
        // is annotated to ignore it.
        ObjectMapper om = new ObjectMapper();
        //NOTE: one can use Json validator in order to test the response from the server
        return om.readValue(strResponse, Project.class);
    }
    
    /**
     * Get all projects from the server
     * @param connected
     * @param user
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static List<Project> getAllProjects(HttpClient connected, HttpClientContext user)
            throws ClientProtocolException, IOException, JSONException {

    	LinkedList<Project> list = new LinkedList<Project>();
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "project"), user);
        String strResponse = getStringFromResponse(response);

        // The body must be a bare JSON array; anything else, such as an error object, makes the
        // JSONArray constructor throw JSONException.
        JSONArray ja = new JSONArray(strResponse);
        
        ObjectMapper om = new ObjectMapper();
        // Each element is turned back into text and mapped on its own, so one entry that fails to
        // map aborts the whole list.
        for (int i = 0; i < ja.length(); i++){
    	   	   // The cast assumes every element is an object; a nested array or a primitive throws
    	   	   // ClassCastException.
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   Project project = om.readValue(obj.toString(), Project.class);   			
    	   	   list.add(project) ;
    	}
        // An empty array gives an empty list, not null.
        return list;
    }
    
    /**
     * query for all versions of a specific project
     * @param connected
     * @param user
     * @param projectID
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static List<Project> getAllVersionsOfProject(HttpClient connected, HttpClientContext user, String projectID) throws ClientProtocolException, IOException, JSONException{
    	LinkedList<Project> list = new LinkedList<Project>();
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "project/" + projectID + "/versions"), user);
        String strResponse = getStringFromResponse(response);

        JSONArray ja = new JSONArray(strResponse);
        
        ObjectMapper om = new ObjectMapper();
        for (int i = 0; i < ja.length(); i++){
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   Project project = om.readValue(obj.toString(), Project.class);   			
    	   	   list.add(project) ;
    	}
    	return list;
    }
    
    
    /**
     * Query for all Issues of a certain Project located on the server
     * @param connected
     * @param user
     * @param projectName
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static List<Issue> getAllIssuesFromAProject(HttpClient connected, HttpContext user, String projectName) throws ClientProtocolException, IOException, JSONException{
    	
        // projectName goes into the JQL query string unencoded, so it must not contain spaces,
        // quotes or ampersands.
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "search?jql=project=" + projectName), user);
        String strResponse = getStringFromResponse(response);
        // Debug
        System.out.println(strResponse);
        
        ObjectMapper om = new ObjectMapper();
        // Unlike the other readers, unknown properties are ignored here, so extra fields in the
        // search response or its issues do not throw.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        IssueResponse issueResponse = om.readValue(strResponse, IssueResponse.class);
    	return issueResponse.issues;
    }
    
    /**
     * Query for the issues of a project that are assigned to the current user
     * @param connected
     * @param user
     * @param projectName
     * @param filterValue
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static List<Issue> getAllIssuesAssignedToTheUser(HttpClient connected, HttpClientContext user, String projectName, int filterValue) throws ClientProtocolException, IOException, JSONException{
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "search?jql=project='" + projectName + "'AND%" + filterValue + "assignee=currentuser()"), user);
        String strResponse = getStringFromResponse(response);
        
        ObjectMapper om = new ObjectMapper();
        IssueResponse issueResponse = om.readValue(strResponse, IssueResponse.class);
    	return issueResponse.issues;
    }
    
    /**
     * Search for a SPECIFIC TICKET
     * @param connected
     * @param user
     * @param issueName
     * @return the issue read from the json response
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static Issue getASpecificIssueFromAProject(HttpClient connected, HttpClientContext user, String issueName) throws ClientProtocolException, IOException, JSONException{
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "issue/" + issueName), user);
        String strResponse = getStringFromResponse(response);
        
        ObjectMapper om = new ObjectMapper();
        
        // Debug
        System.out.println(strResponse);
        // Default mapper settings: an unknown property throws unless Issue is annotated to ignore
        // it.
        return om.readValue(strResponse, Issue.class);
    }
    
    /**
     * Reads all issue types known to the server; an empty array gives an empty list.
     */
    public static LinkedList<IssueType> getIssueTypesFromServer(HttpClient connected, HttpClientContext user) throws ClientProtocolException, IOException, JSONException{
    	LinkedList<IssueType> list = new LinkedList<IssueType>();
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "issuetype/"), user);
        String strResponse = getStringFromResponse(response);

        JSONArray ja = new JSONArray(strResponse);
        
        ObjectMapper om = new ObjectMapper();
        for (int i = 0; i < ja.length(); i++){
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   IssueType it = om.readValue(obj.toString(), IssueType.class);   			
    	   	   list.add(it) ;
    	}
    	return list;
    }
    
    /**
     * query for all components of a specific project
     * @param connected
     * @param user
     * @param project
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static List<ProjectComponents> getComponentsFromAProject(HttpClient connected, HttpClientContext user, String project) throws ClientProtocolException, IOException, JSONException{
		List<ProjectComponents> list = new LinkedList<ProjectComponents>();
		HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "project/" + project + "/components"), user);
        String strResponse = getStringFromResponse(response);

        JSONArray ja = new JSONArray(strResponse);
        
        ObjectMapper om = new ObjectMapper();
        for (int i = 0; i < ja.length(); i++){
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   ProjectComponents it = om.readValue(obj.toString(), ProjectComponents.class);   			
    	   	   list.add(it) ;
    	}
    	return list;
    }

    /**
     * Query to get the transitions of an issue
     * @param connected
     * @param user
     * @param issueName
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static List<Transition> getTransitionsFromIssue(HttpClient connected, HttpClientContext user, String issueName) throws JsonParseException, JsonMappingException, IOException{
		List<Transition> list = new LinkedList<Transition>();
		HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "issue/" + issueName + "/transitions"), user);
        String strResponse = getStringFromResponse(response);

        JSONArray ja = new JSONObject(strResponse).getJSONArray("transitions");
        
        ObjectMapper om = new ObjectMapper();
        for (int i = 0; i < ja.length(); i++){
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   Transition it = om.readValue(obj.toString(), Transition.class);   			
    	   	   list.add(it) ;
    	}
    	return list;
    }
    
    /**
     * Query to get the comments of an issue
     * @param connected
     * @param user
     * @param issueName
     * @return
     * @throws JSONException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static List<Comment> getCommentsFromIssue(HttpClient connected, HttpClientContext user, String issueName)
            throws JSONException, ClientProtocolException, IOException {
		List<Comment> list = new LinkedList<Comment>();
		HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "issue/" + issueName + "/comment"), user);
        String strResponse = getStringFromResponse(response);
        
        JSONArray ja = new JSONObject(strResponse).getJSONArray("comments");
        
        ObjectMapper om = new ObjectMapper();
        for (int i = 0; i < ja.length(); i++){
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   Comment it = om.readValue(obj.toString(), Comment.class);   			
    	   	   list.add(it) ;
    	}
        return list;
    	
    }
    
    /**
     * Query to get the worklogs of an issue
     * @param connected
     * @param user
     * @param issueName
     * @return
     * @throws JSONException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static List<Worklogs> getWorklogsFromIssue(HttpClient connected, HttpClientContext user, String issueName) throws JSONException, ClientProtocolException, IOException{
		List<Worklogs> list = new LinkedList<Worklogs>();
		HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "issue/" + issueName + "/worklog"), user);
        String strResponse = getStringFromResponse(response);
        
        JSONArray ja = new JSONObject(strResponse).getJSONArray("worklogs");
        
        ObjectMapper om = new ObjectMapper();
        for (int i = 0; i < ja.length(); i++){
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   Worklogs it = om.readValue(obj.toString(), Worklogs.class);   			
    	   	   list.add(it) ;
    	}
        return list;
    }
    
    /**
     * query to get a list of all field that are defined within the server
     * @param connected
     * @param user
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static List<Field> getFields(HttpClient connected, HttpClientContext user) throws ClientProtocolException, IOException{
    	List<Field> list = new LinkedList<Field>();
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "field"), user);
        String strResponse = getStringFromResponse(response);
        
        JSONArray ja = new JSONArray(strResponse);
        // Prints the whole field list on every call.
        System.out.println(strResponse);
        ObjectMapper om = new ObjectMapper();
        for (int i = 0; i < ja.length(); i++){
    	   	   JSONObject obj = (JSONObject) ja.get(i);
    	   	   Field it = om.readValue(obj.toString(), Field.class);   			
    	   	   list.add(it) ;
    	}
    	return list;
    }
    
    /**
     * query to find a meta data for an attachment that is located on that specific server that the client is connected to
     * @param connected
     * @param user
     * @param attachmentID
     * @return
     * @throws JSONException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static Attachment getAttachment(HttpClient connected, HttpClientContext user, String attachmentID)
            throws JSONException, ClientProtocolException, IOException {
    	 
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "attachment/" + attachmentID), user);
        String strResponse = getStringFromResponse(response);
        
        // DEBUG
        System.out.println(strResponse);
        ObjectMapper om = new ObjectMapper();
        
        return om.readValue(strResponse, Attachment.class);
    
    }
    /**
     * Query to get a certain filter from the server providing an Id
     * @param connected
     * @param user
     * @param filterID
     * @return
     * @throws JSONException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static Filter getFilter(HttpClient connected, HttpClientContext user, String filterID)
            throws JSONException, ClientProtocolException, IOException {
    	 
        HttpResponse response = connected.execute(new HttpGet(Registration.JIRA_REST_URL + "filter/" + filterID), user);
        String strResponse = getStringFromResponse(response);
        
        // DEBUG
        System.out.println(strResponse);
        ObjectMapper om = new ObjectMapper();
        
        return om.readValue(strResponse, Filter.class);
    }
    
    /**
     * Helperfunktion die den content der Httpresponse extrahiert und zurueckgibt
     * (Zeilen werden ohne Zeilenumbrueche aneinandergehaengt)
     * @param response
     * @return
     */
   public static String getStringFromResponse(HttpResponse response){
    	    // No charset is given, so the platform default decodes the body; non-ASCII text in
    	    // responses depends on that setting.
	   try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
    	    String line = "";
            String finalString = "";
           
           
    	    // readLine drops the line breaks. For JSON this leaves the parsed value unchanged,
    	    // since breaks inside strings are escaped.
    	    while ((line = rd.readLine()) != null) {
    	    	finalString += line;
    	    	
            }
    	    return finalString;
    	    
   	} catch (UnsupportedOperationException e) {
   		e.printStackTrace();
   	} catch (IOException e) {
   		e.printStackTrace();
   	}
	// Returns null after a read failure. Callers hand it straight to a parser, so the failure
	// shows up there as an exception.
	return null;
   }
}
