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
	
	// Settings from the system properties jira.user, jira.password, jira.host, jira.port and
	// jira.protocol, read once when this class is first used.
	public static final String JIRA_USER = System.getProperty("jira.user", "");
	public static final String JIRA_PASS = System.getProperty("jira.password", "");
	public static final String JIRA_HOST = System.getProperty("jira.host", "");
	public static final int JIRA_PORT = Integer.getInteger("jira.port", 443);
	public static final String JIRA_PROTOCOL = System.getProperty("jira.protocol", "https");
	/**
	 * Carries the port, for example https://host:443, so that a server on any port can be set.
	 */
	public static final String JIRA_URL = JIRA_PROTOCOL + "://" + JIRA_HOST + ":" + JIRA_PORT;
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
