/*
 * Creates one issue on the server through a single JSON POST. main builds a Basic authorization
 * token from the configured user and password. createIssue then assembles the request body in the
 * four static JSON objects, sends it with Unirest and returns the response body as text.
 */
package restclient2;

import com.zalnono.shared.logging.Logger;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.util.Base64;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClientJiraWrite {
  /**
   * These objects are created anew on each createIssue call, so nothing from an earlier request
   * carries over into the next body.
   */
  private static JSONObject project;
  private static JSONObject fields;	
  private static JSONObject payload;
  private static JSONObject issuetype;
    
    /**
     * creates a test issue on the server and prints the response
     * @param args
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static void main(String[] args) throws ClientProtocolException, IOException, JSONException{
 
    	 
    	 // Base64 of user:pass in the platform default charset; for user a and password b the text
    	 // a:b encodes to YTpi.
    	 String encoding = Base64.getEncoder().encodeToString((Registration.JIRA_USER + ":" + Registration.JIRA_PASS).getBytes());
    	 try {
    		 System.out.println(createIssue(encoding, Registration.JIRA_REST_URL, "10003", "10005",  "testing an automated method"));
			} catch (Exception e) {
				e.printStackTrace();
			}
 
    }

    private static String createIssue(String encoding, String url, String projectID, String issueTypeId, String description)
            throws AuthenticationException, JSONException {
    	project = new JSONObject();
    	fields = new JSONObject();
    	payload = new JSONObject();
    	issuetype = new JSONObject();
    	
    	// payload keeps a reference to fields, so entries added to fields afterwards still appear
    	// in the body that is sent.
    	payload.put("fields",fields);
    	project.put("id", projectID);
    	fields.put("project", project);
    	issuetype.put("id",issueTypeId);
    	fields.put("issuetype",issuetype );
    	// The description argument ends up in the summary field, not in a description field.
    	fields.put("summary", description);
        
    	// generate a valid http request and check out how to attach an Json object to this 
        HttpResponse<JsonNode> response =null;
        try {
        	// url must end with a slash because issue is appended directly; JIRA_REST_URL ends
        	// with one.
        	response = Unirest.post(url + "issue")
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Basic " + encoding)
                    .body(payload.toString())
                    .asJson();
            
        } catch (UnirestException e) {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage(), e);
        }
        
        //  DEBUG
        System.out.println(response == null ? "" : response.getBody());
        // A null response means the request threw, and the caller then gets an empty string
        // instead of a body.
        if (response == null) {
            return "";
        }
        int statusCode = response.getStatus();
        if (statusCode == 401) {
            throw new AuthenticationException("Invalid Username or Password");
        }
        if (statusCode == 404) {
            System.out.println("Error 404: No such ticket found or site not reachable");
        }
        
        return response.getBody().toString();
    }
    
  }
