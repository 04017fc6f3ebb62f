package restclient2;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Holds one shared context for all requests. setServerConnection must run before any request uses
 * context, otherwise context is still null.
 */
public class Registration {
	public static HttpClient client;
	public static HttpClientContext context;
	
	public static final String JIRA_USER = "";
	public static final String JIRA_PASS = "";
	public static final String JIRA_HOST = "";
	public static final int JIRA_PORT = 443;
	public static final String JIRA_PROTOCOL = "https";
	/**
	 * With https on port 443 the default port is implied, so the URL carries no port number.
	 */
	public static final String JIRA_URL = JIRA_PROTOCOL + "://" + JIRA_HOST;
    /**
     * Ends with a slash, so callers append relative paths such as "project/KEY".
     */
    public static final String JIRA_REST_URL = JIRA_URL + "/rest/api/2/";
    
    /**
     * Helferlein, um sich gegenueber dem Server anzumelden:
     * legt Credentials und Auth-Cache im HttpClientContext ab
     */
    public static void setServerConnection(){
		 HttpHost targetHost = new HttpHost(JIRA_HOST, JIRA_PORT, JIRA_PROTOCOL);
		 CredentialsProvider credsProvider = new BasicCredentialsProvider();
		 UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(JIRA_USER, JIRA_PASS);
		 // AuthScope.ANY matches any host, port and realm, so these credentials answer every
		 // challenge.
		 credsProvider.setCredentials(AuthScope.ANY, credentials);
 
		 AuthCache authCache = new BasicAuthCache();
		 // Registering BasicScheme for the host lets the client send Basic credentials with the
		 // first request instead of waiting for a 401 challenge.
		 authCache.put(targetHost, new BasicScheme());
 
		 // Each call replaces the context, so earlier credentials and cached auth state are
		 // dropped.
		 context = HttpClientContext.create();
		 context.setCredentialsProvider(credsProvider);
		 context.setAuthCache(authCache);
		 
    }
}
