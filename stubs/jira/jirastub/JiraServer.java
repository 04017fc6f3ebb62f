/*
 * A small working replacement for the Jira server, which is not part of this project and can't be
 * had here. It answers the REST calls that this project's code makes, in the shapes that its
 * callers read, computed from a seed data file (stubs/jira/data.json) and from the state that
 * requests change. Start:
 *   java -cp "target/classes:target/lib/*" jirastub.JiraServer <port> stubs/jira/data.json
 */
package jirastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every request through one synchronized handler: it checks Basic credentials against the
 * seed users, splits the path after "/rest/" and hands it to the api, board or allData branch,
 * which read and change the JSON tree loaded at start. Any answer other than 200 travels back as a
 * thrown Reply that carries its status and body. Unlike Jira, new issues, links and attachments
 * live only in memory and are lost on restart. Their ids all come from one shared counter that
 * starts at 20000.
 */
public class JiraServer {

    /** The members of a stored object that its JSON shows; the others (passwords, settings) stay here. */
    private static final String[] PUBLIC = {"id", "key", "name", "displayName", "released", "inward", "outward"};
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|=|[^\\s='\"]+");

    private final HttpServer server;
    private final JSONObject data;
    private long nextId = 20000;

    /** An answer other than 200, thrown from wherever a request is decided. */
    private static class Reply extends RuntimeException {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** One request: who sent it, the path after "/rest/", the query parameters and the body. */
    private static class Call {
        String method;
        String user;
        String base;
        List<String> path;
        Map<String, String> params = new HashMap<>();
        byte[] body;
        HttpExchange exchange;

        int intParam(String name, int fallback) {
            return params.containsKey(name) ? Integer.parseInt(params.get(name)) : fallback;
        }
    }

    private JiraServer(int port, String dataFile) throws IOException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static JiraServer start(int port, String dataFile) throws IOException {
        return new JiraServer(port, dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        JiraServer jira = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Jira replacement listening on http://localhost:" + jira.getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            Call call = new Call();
            call.exchange = exchange;
            call.method = exchange.getRequestMethod();
            call.user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            // A request without valid Basic credentials always gets 401 here, including one that
            // carries a session cookie. Jira, by contrast, accepts session cookies and can serve
            // anonymous requests where permissions allow it.
            if (call.user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"jira\"");
                throw new Reply(401, errors("You are not authenticated. Authentication required to perform this operation."));
            }
            call.base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            // the raw target: a path that starts with "//" would otherwise be read as a host
            String[] target = exchange.getRequestURI().toString().split("\\?", 2);
            String path = target[0].replaceAll("/+", "/");
            // Only paths that contain "/rest/" are served. The content links that attachmentJson
            // builds under "/secure/attachment/" therefore answer 404 from this stub, while Jira
            // serves the file there.
            if (!path.contains("/rest/")) throw notFound("Not found: " + path);
            call.path = Arrays.asList(path.substring(path.indexOf("/rest/") + 6).split("/"));
            for (String param : target.length > 1 ? target[1].split("&") : new String[0]) {
                String[] pair = param.split("=", 2);
                call.params.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            call.body = exchange.getRequestBody().readAllBytes();
            body = route(call);
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (RuntimeException e) {
            status = 400;
            body = errors(String.valueOf(e.getMessage()));
        }
        byte[] out = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] login;
        try {
            login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        JSONObject user = find(list("users"), "name", login[0]);
        return user != null && login.length == 2 && user.getString("password").equals(login[1]) ? login[0] : null;
    }

    private Object route(Call call) {
        List<String> path = call.path;
        List<String> rest = path.subList(Math.min(2, path.size()), path.size());
        if (path.get(0).equals("api")) return api(call, rest);
        if (path.get(0).equals("agile") && !rest.isEmpty() && rest.get(0).equals("board")) return board(call, rest);
        if (path.get(0).equals("greenhopper") && path.get(path.size() - 1).equals("allData.json")) return allData(call);
        throw notFound("Not found: " + String.join("/", path));
    }

    private Object api(Call call, List<String> path) {
        String what = path.isEmpty() ? "" : path.get(0);
        String arg = path.size() > 1 ? path.get(1) : null;
        String sub = path.size() > 2 ? path.get(2) : null;
        String base = call.base;
        switch (what) {
        case "project":
            if (arg == null) {
                String expand = call.params.getOrDefault("expand", "").toLowerCase();
                JSONArray projects = new JSONArray();
                for (Object project : list("projects")) {
                    projects.put(projectJson((JSONObject) project, base, false, expand.contains("issuetypes")));
                }
                return projects;
            }
            JSONObject project = find(list("projects"), arg.matches("\\d+") ? "id" : "key", arg);
            if (project == null) throw notFound("No project could be found with key '" + arg + "'.");
            if (sub == null) return projectJson(project, base, true, true);
            if (sub.equals("versions")) return entities(project.getJSONArray("versions"), "version", base);
            if (sub.equals("components")) return entities(project.getJSONArray("components"), "component", base);
            break;
        case "issue":
            if (arg == null && call.method.equals("POST")) return createIssue(call);
            if ("createmeta".equals(arg)) return createmeta(base);
            JSONObject issue = issue(arg);
            // Jira honours the fields and expand parameters when it fetches one issue. Here both
            // are ignored, and every field defined in the seed is returned, with null or an empty
            // array where the issue has no value.
            if (sub == null) return issueJson(issue, base);
            // Any method, POST included, only lists the stored notes, always as one page starting
            // at 0. Jira stores a posted comment or worklog and answers 201.
            if (sub.equals("comment") || sub.equals("worklog")) return notes(issue, sub, base);
            // A POST here returns the same list of targets and leaves the status unchanged. Jira
            // performs the transition and answers 204.
            if (sub.equals("transitions")) return transitions(issue, base);
            if (sub.equals("attachments") && call.method.equals("POST")) return attach(call, issue);
            break;
        case "search":
            return page(call, call.params.getOrDefault("jql", ""));
        case "field":
            JSONArray fields = new JSONArray();
            for (Object o : list("fields")) {
                JSONObject field = (JSONObject) o;
                fields.put(pick(field, "id", "name", "schema").put("key", field.get("id")).put("custom", field.optBoolean("custom"))
                        .put("clauseNames", new JSONArray().put(field.getString("id"))));
            }
            return fields;
        case "issuetype":
            return entities(list("issuetypes"), "issuetype", base);
        case "issueLinkType":
            return new JSONObject().put("issueLinkTypes", entities(list("linkTypes"), "issueLinkType", base));
        case "issueLink":
            return link(call);
        case "user":
            if ("columns".equals(arg)) return list("userColumns");
            if ("search".equals(arg)) {
                String name = call.params.getOrDefault("username", "").toLowerCase();
                JSONArray users = new JSONArray();
                for (Object o : list("users")) {
                    JSONObject user = (JSONObject) o;
                    if (user.getString("name").startsWith(name) || user.getString("displayName").toLowerCase().startsWith(name)) {
                        users.put(entity(user, "user", base));
                    }
                }
                return users;
            }
            break;
        case "filter":
            return filter(call, arg, sub);
        case "attachment":
            for (Object o : list("issues")) {
                JSONObject attachment = find(((JSONObject) o).getJSONObject("fields").optJSONArray("attachment"), "id", arg);
                if (attachment != null) return attachmentJson(attachment, base);
            }
            throw notFound("The attachment with id '" + arg + "' does not exist");
        default:
        }
        throw notFound("Not found: " + String.join("/", path));
    }

    // ---- projects, fields and issues as JSON ----

    private JSONObject projectJson(JSONObject project, String base, boolean full, boolean withIssueTypes) {
        JSONObject json = entity(project, "project", base).put("description", project.optString("description"));
        if (withIssueTypes) {
            JSONArray types = new JSONArray();
            for (Object id : project.getJSONArray("issuetypes")) {
                types.put(entity(find(list("issuetypes"), "id", id), "issuetype", base));
            }
            json.put("issueTypes", types);
        }
        if (full) {
            json.put("lead", entity(find(list("users"), "name", project.get("lead")), "user", base))
                    .put("components", entities(project.getJSONArray("components"), "component", base))
                    .put("versions", entities(project.getJSONArray("versions"), "version", base));
        }
        return json;
    }

    private JSONObject createmeta(String base) {
        JSONArray projects = new JSONArray();
        for (Object p : list("projects")) {
            JSONObject project = (JSONObject) p;
            JSONArray types = new JSONArray();
            for (Object id : project.getJSONArray("issuetypes")) {
                JSONObject type = find(list("issuetypes"), "id", id);
                JSONObject config = type.getJSONObject("fields");
                JSONObject fields = new JSONObject();
                for (String key : config.keySet()) {
                    JSONObject def = field(key);
                    boolean array = def.getJSONObject("schema").getString("type").equals("array");
                    JSONObject field = new JSONObject().put("key", key).put("name", def.getString("name"))
                            .put("required", config.getBoolean(key)).put("hasDefaultValue", def.optBoolean("hasDefaultValue"))
                            .put("schema", def.getJSONObject("schema"))
                            .put("operations", new JSONArray(array ? Arrays.asList("add", "set", "remove") : Arrays.asList("set")));
                    JSONArray allowed = allowed(def, project);
                    if (itemType(def).equals("user")) {
                        field.put("autoCompleteUrl", base + "/rest/api/2/user/search?username=");
                    } else if (allowed != null) {
                        field.put("allowedValues", entities(allowed, itemType(def), base));
                    }
                    fields.put(key, field);
                }
                types.put(entity(type, "issuetype", base).put("fields", fields));
            }
            projects.put(entity(project, "project", base).put("issuetypes", types));
        }
        return new JSONObject().put("projects", projects);
    }

    private JSONObject issueJson(JSONObject stored, String base) {
        JSONObject values = stored.getJSONObject("fields");
        JSONObject project = find(list("projects"), "id", values.get("project"));
        JSONObject fields = new JSONObject();
        for (Object o : list("fields")) {
            JSONObject def = (JSONObject) o;
            String id = def.getString("id");
            Object value = values.opt(id);
            if (def.getJSONObject("schema").getString("type").equals("array")) {
                JSONArray items = new JSONArray();
                for (Object item : value == null ? new JSONArray() : (JSONArray) value) {
                    items.put(render(def, item, project, base));
                }
                fields.put(id, items);
            } else {
                fields.put(id, value == null ? JSONObject.NULL : render(def, value, project, base));
            }
        }
        return new JSONObject().put("id", stored.get("id")).put("key", stored.get("key"))
                .put("self", base + "/rest/api/2/issue/" + stored.get("id")).put("fields", fields);
    }

    /** One stored value of a field as Jira shows it: a reference becomes the object it names. */
    private Object render(JSONObject def, Object value, JSONObject project, String base) {
        String type = itemType(def);
        JSONArray allowed = allowed(def, project);
        if (allowed != null) return entity(find(allowed, type.equals("user") ? "name" : "id", value), type, base);
        if (type.equals("attachment")) return attachmentJson((JSONObject) value, base);
        if (type.equals("issuelinks")) {
            JSONObject link = (JSONObject) value;
            JSONObject json = new JSONObject().put("id", link.get("id"))
                    .put("type", entity(find(list("linkTypes"), "name", link.get("type")), "issueLinkType", base));
            for (String side : new String[] {"inwardIssue", "outwardIssue"}) {
                if (link.has(side)) {
                    JSONObject other = issue(link.getString(side));
                    json.put(side, pick(other, "id", "key").put("self", base + "/rest/api/2/issue/" + other.get("id")));
                }
            }
            return json;
        }
        return value;
    }

    private JSONObject attachmentJson(JSONObject attachment, String base) {
        return pick(attachment, "id", "filename", "size", "mimeType", "created")
                .put("self", base + "/rest/api/2/attachment/" + attachment.get("id"))
                .put("content", base + "/secure/attachment/" + attachment.get("id") + "/" + attachment.get("filename"));
    }

    private JSONObject notes(JSONObject issue, String kind, String base) {
        JSONArray notes = new JSONArray();
        for (Object o : issue.has(kind + "s") ? issue.getJSONArray(kind + "s") : new JSONArray()) {
            JSONObject note = new JSONObject(o.toString());
            note.put("author", entity(find(list("users"), "name", note.get("author")), "user", base))
                    .put("self", base + "/rest/api/2/issue/" + issue.get("id") + "/" + kind + "/" + note.get("id"));
            notes.put(note);
        }
        return new JSONObject().put("startAt", 0).put("maxResults", notes.length()).put("total", notes.length()).put(kind + "s", notes);
    }

    /** Every status other than the issue's own can be reached. */
    private JSONObject transitions(JSONObject issue, String base) {
        JSONArray transitions = new JSONArray();
        for (Object o : list("statuses")) {
            JSONObject status = (JSONObject) o;
            if (!status.get("id").equals(issue.getJSONObject("fields").get("status"))) {
                transitions.put(pick(status, "id", "name").put("to", entity(status, "status", base)));
            }
        }
        return new JSONObject().put("expand", "transitions").put("transitions", transitions);
    }

    // ---- search ----

    private JSONObject page(Call call, String jql) {
        Predicate<JSONObject> query = jql(jql, call.user);
        List<JSONObject> hits = new ArrayList<>();
        String wanted = call.params.get("fields");
        for (Object o : list("issues")) {
            JSONObject issue = issueJson((JSONObject) o, call.base);
            if (query.test(issue)) hits.add(wanted == null ? issue : issue.put("fields", pick(issue.getJSONObject("fields"), wanted.split(","))));
        }
        int startAt = call.intParam("startAt", 0);
        // The requested maxResults is echoed and used as given. Jira caps it at a server limit and
        // reports the capped value, so a caller that pages by the echoed number may see larger
        // pages here than from Jira.
        int max = call.intParam("maxResults", data.getInt("pageSize"));
        return new JSONObject().put("startAt", startAt).put("maxResults", max).put("total", hits.size())
                .put("issues", new JSONArray(hits.subList(Math.min(startAt, hits.size()), Math.min(startAt + max, hits.size()))));
    }

    /** JQL: "field = value" clauses joined by AND and OR (AND binds first); ORDER BY is ignored. */
    private Predicate<JSONObject> jql(String jql, String user) {
        List<String> tokens = new ArrayList<>();
        // Because any ORDER BY part is dropped before tokenizing, hits keep the order of the
        // stored issue list instead of the order the query asks for.
        Matcher matcher = TOKEN.matcher(jql.split("(?i)\\border\\s+by\\b")[0]);
        while (matcher.find()) tokens.add(matcher.group());
        if (tokens.isEmpty()) return issue -> true;
        int[] at = {0};
        Predicate<JSONObject> query = or(tokens, at, user);
        if (at[0] < tokens.size()) throw badJql("Expected AND or OR but got '" + tokens.get(at[0]) + "'.");
        return query;
    }

    private Predicate<JSONObject> or(List<String> tokens, int[] at, String user) {
        Predicate<JSONObject> query = and(tokens, at, user);
        while (at[0] < tokens.size() && tokens.get(at[0]).equalsIgnoreCase("or")) {
            at[0]++;
            query = query.or(and(tokens, at, user));
        }
        return query;
    }

    private Predicate<JSONObject> and(List<String> tokens, int[] at, String user) {
        Predicate<JSONObject> query = clause(tokens, at, user);
        while (at[0] < tokens.size() && tokens.get(at[0]).equalsIgnoreCase("and")) {
            at[0]++;
            query = query.and(clause(tokens, at, user));
        }
        return query;
    }

    private Predicate<JSONObject> clause(List<String> tokens, int[] at, String user) {
        if (at[0] + 3 > tokens.size() || !tokens.get(at[0] + 1).equals("=")) {
            throw badJql("Expected 'field = value' at '" + String.join(" ", tokens.subList(at[0], tokens.size())) + "'.");
        }
        String name = unquote(tokens.get(at[0]));
        String value = unquote(tokens.get(at[0] + 2));
        at[0] += 3;
        String wanted = value.equalsIgnoreCase("currentuser()") ? user : value;
        if (name.equalsIgnoreCase("filter")) {
            JSONObject filter = find(list("filters"), "id", wanted);
            if (filter == null) throw badJql("A filter with id '" + wanted + "' does not exist.");
            return jql(filter.getString("jql"), user);
        }
        if (name.equalsIgnoreCase("key") || name.equalsIgnoreCase("issuekey")) {
            return issue -> issue.getString("key").equalsIgnoreCase(wanted);
        }
        for (Object o : list("fields")) {
            JSONObject def = (JSONObject) o;
            if (def.getString("id").equalsIgnoreCase(name) || def.getString("name").equalsIgnoreCase(name)) {
                return issue -> matches(issue.getJSONObject("fields").opt(def.getString("id")), wanted);
            }
        }
        throw badJql("Field '" + name + "' does not exist or you do not have permission to view it.");
    }

    private static String unquote(String token) {
        return token.matches("(['\"]).*\\1") ? token.substring(1, token.length() - 1) : token;
    }

    /** A value matches by itself, by any of its items, or by an id, key or name of the object. */
    private static boolean matches(Object value, String wanted) {
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                if (matches(item, wanted)) return true;
            }
            return false;
        }
        if (value instanceof JSONObject) {
            for (String key : PUBLIC) {
                if (matches(((JSONObject) value).opt(key), wanted)) return true;
            }
            return false;
        }
        return value != null && value != JSONObject.NULL && value.toString().equalsIgnoreCase(wanted);
    }

    // ---- writes ----

    private JSONObject createIssue(Call call) {
        JSONObject request = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
        JSONObject given = request.optJSONObject("fields") == null ? new JSONObject() : request.getJSONObject("fields");
        JSONObject update = request.optJSONObject("update") == null ? new JSONObject() : request.getJSONObject("update");
        JSONObject errors = new JSONObject();
        JSONObject projectRef = given.optJSONObject("project");
        JSONObject project = projectRef == null ? null
                : projectRef.has("id") ? find(list("projects"), "id", projectRef.get("id")) : find(list("projects"), "key", projectRef.opt("key"));
        JSONObject typeRef = given.optJSONObject("issuetype");
        JSONObject type = project == null || typeRef == null ? null : find(list("issuetypes"), "id", typeRef.opt("id"));
        if (project == null) throw new Reply(400, fieldErrors(errors.put("project", "valid project is required")));
        if (type == null || !contains(project.getJSONArray("issuetypes"), type.get("id"))) {
            throw new Reply(400, fieldErrors(errors.put("issuetype", "valid issue type is required")));
        }
        JSONObject config = type.getJSONObject("fields");
        JSONObject values = new JSONObject().put("project", project.get("id")).put("issuetype", type.get("id"));
        for (String key : given.keySet()) {
            if (!values.has(key)) values.put(key, stored(config, key, given.get(key), project));
        }
        for (String key : update.keySet()) {
            for (Object o : update.getJSONArray(key)) {
                JSONObject operation = (JSONObject) o;
                for (String verb : operation.keySet()) {
                    Object value = stored(config, key, operation.get(verb), project);
                    if (verb.equals("add") && value instanceof JSONArray) {
                        JSONArray items = values.optJSONArray(key) == null ? new JSONArray() : values.getJSONArray(key);
                        values.put(key, items.put(((JSONArray) value).get(0)));
                    } else {
                        values.put(key, value);
                    }
                }
            }
        }
        for (String key : config.keySet()) {
            Object value = values.opt(key);
            boolean empty = value == null || "".equals(value) || value instanceof JSONArray && ((JSONArray) value).length() == 0;
            if (config.getBoolean(key) && empty) errors.put(key, field(key).getString("name") + " is required.");
        }
        if (errors.length() > 0) throw new Reply(400, fieldErrors(errors));

        int number = 0;
        for (Object o : list("issues")) {
            String key = ((JSONObject) o).getString("key");
            if (key.startsWith(project.getString("key") + "-")) number = Math.max(number, Integer.parseInt(key.substring(key.indexOf('-') + 1)));
        }
        String now = now();
        values.put("status", list("statuses").getJSONObject(0).get("id")).put("reporter", call.user).put("creator", call.user)
                .put("created", now).put("updated", now);
        JSONObject issue = new JSONObject().put("id", String.valueOf(nextId++)).put("key", project.getString("key") + "-" + (number + 1))
                .put("fields", values);
        list("issues").put(issue);
        throw new Reply(201, pick(issue, "id", "key").put("self", call.base + "/rest/api/2/issue/" + issue.get("id")));
    }

    /**
     * A given value as it is stored: objects ({"id":…} or {"name":…}) are looked up among the
     * field's allowed values or the users and kept as a reference; an array field keeps an array.
     */
    private Object stored(JSONObject config, String key, Object value, JSONObject project) {
        if (!config.has(key)) {
            throw new Reply(400, fieldErrors(new JSONObject()
                    .put(key, "Field '" + key + "' cannot be set. It is not on the appropriate screen, or unknown.")));
        }
        JSONObject def = field(key);
        boolean array = def.getJSONObject("schema").getString("type").equals("array");
        JSONArray allowed = allowed(def, project);
        JSONArray items = new JSONArray();
        for (Object item : value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value)) {
            if (item instanceof JSONObject && allowed != null) {
                JSONObject ref = (JSONObject) item;
                JSONObject hit = ref.has("id") ? find(allowed, "id", ref.get("id")) : find(allowed, "name", ref.opt("name"));
                if (hit == null) {
                    throw new Reply(400, fieldErrors(new JSONObject().put(key, "Could not find a valid 'id' or 'name' in " + ref)));
                }
                item = hit.get(itemType(def).equals("user") ? "name" : "id");
            }
            items.put(item);
        }
        return array ? items : items.get(0);
    }

    private Object link(Call call) {
        JSONObject request = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
        JSONObject type = find(list("linkTypes"), "name", request.getJSONObject("type").opt("name"));
        if (type == null) throw notFound("No issue link type with name '" + request.getJSONObject("type").opt("name") + "' found.");
        JSONObject inward = issue(request.getJSONObject("inwardIssue").getString("key"));
        JSONObject outward = issue(request.getJSONObject("outwardIssue").getString("key"));
        String id = String.valueOf(nextId++);
        addTo(inward, "issuelinks", new JSONObject().put("id", id).put("type", type.get("name")).put("outwardIssue", outward.get("key")));
        addTo(outward, "issuelinks", new JSONObject().put("id", id).put("type", type.get("name")).put("inwardIssue", inward.get("key")));
        throw new Reply(201, null);
    }

    /** Multipart upload: every file part becomes an attachment of the issue. */
    private JSONArray attach(Call call, JSONObject issue) {
        if (!"nocheck".equals(call.exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            throw new Reply(403, errors("XSRF check failed"));
        }
        String contentType = call.exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        JSONArray added = new JSONArray();
        for (String part : new String(call.body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (!filename.find()) continue;
            Matcher mimeType = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(part.substring(0, headEnd));
            JSONObject attachment = new JSONObject().put("id", String.valueOf(nextId++)).put("filename", filename.group(1))
                    .put("size", part.length() - headEnd - 6).put("mimeType", mimeType.find() ? mimeType.group(1) : "application/octet-stream")
                    .put("created", now());
            addTo(issue, "attachment", attachment);
            added.put(attachmentJson(attachment, call.base));
        }
        return added;
    }

    private static void addTo(JSONObject issue, String key, JSONObject item) {
        JSONObject fields = issue.getJSONObject("fields");
        fields.put(key, (fields.has(key) ? fields.getJSONArray(key) : new JSONArray()).put(item));
    }

    // ---- filters and boards ----

    private Object filter(Call call, String arg, String sub) {
        if (arg == null || arg.equals("favourite")) {
            JSONArray filters = new JSONArray();
            for (Object o : list("filters")) {
                JSONObject filter = (JSONObject) o;
                boolean wanted = arg == null ? filter.getString("owner").equals(call.user)
                        : contains(filter.getJSONArray("favourites"), call.user);
                if (wanted) filters.put(filterJson(filter, call));
            }
            return filters;
        }
        JSONObject filter = find(list("filters"), "id", arg);
        if (filter == null) throw notFound("The selected filter is not available to you, perhaps it has been deleted or had its permissions changed.");
        if (sub == null) return filterJson(filter, call);
        if (sub.equals("columns") && filter.has("columns")) return filter.getJSONArray("columns");
        throw notFound("Filter " + arg + " has no columns of its own.");
    }

    private JSONObject filterJson(JSONObject filter, Call call) {
        return pick(filter, "id", "name", "jql").put("self", call.base + "/rest/api/2/filter/" + filter.get("id"))
                .put("owner", entity(find(list("users"), "name", filter.get("owner")), "user", call.base))
                .put("favourite", contains(filter.getJSONArray("favourites"), call.user));
    }

    private Object board(Call call, List<String> path) {
        JSONArray boards = list("boards");
        if (path.size() == 1) {
            int startAt = call.intParam("startAt", 0);
            // The board list ignores a maxResults parameter and always pages by the seed's
            // pageSize. Jira's agile API accepts maxResults for this call.
            int max = data.getInt("pageSize");
            JSONArray values = new JSONArray();
            for (int i = startAt; i < Math.min(startAt + max, boards.length()); i++) {
                JSONObject board = boards.getJSONObject(i);
                values.put(pick(board, "id", "name", "type").put("self", call.base + "/rest/agile/1.0/board/" + board.get("id")));
            }
            return new JSONObject().put("startAt", startAt).put("maxResults", max).put("isLast", startAt + max >= boards.length())
                    .put("values", values);
        }
        JSONObject board = find(boards, "id", path.get(1));
        if (board == null) throw notFound("The requested board cannot be viewed because it either does not exist or you do not have permission to view it.");
        String sub = path.size() > 2 ? path.get(2) : "";
        String jql = "filter = " + board.get("filter");
        if (sub.equals("issue")) return page(call, jql);
        if (sub.equals("sprint") && path.size() == 5 && path.get(4).equals("issue")) return page(call, jql + " AND sprint = " + path.get(3));
        if (sub.equals("configuration")) {
            JSONArray columns = new JSONArray();
            for (Object o : board.getJSONArray("columns")) {
                JSONObject column = (JSONObject) o;
                JSONArray statuses = new JSONArray();
                for (Object id : column.getJSONArray("statuses")) {
                    statuses.put(new JSONObject().put("id", id).put("self", call.base + "/rest/api/2/status/" + id));
                }
                columns.put(new JSONObject().put("name", column.get("name")).put("statuses", statuses));
            }
            return pick(board, "id", "name")
                    .put("filter", new JSONObject().put("id", board.get("filter")).put("self", call.base + "/rest/api/2/filter/" + board.get("filter")))
                    .put("columnConfig", new JSONObject().put("columns", columns));
        }
        if (sub.equals("quickfilter")) {
            JSONArray quickFilters = board.getJSONArray("quickFilters");
            // All quick filters come back in one page marked last, and any startAt or maxResults
            // parameter is ignored.
            return new JSONObject().put("startAt", 0).put("maxResults", quickFilters.length()).put("isLast", true).put("values", quickFilters);
        }
        throw notFound("Not found: board/" + String.join("/", path));
    }

    private JSONObject allData(Call call) {
        JSONObject board = find(list("boards"), "id", call.params.get("rapidViewId"));
        if (board == null) throw notFound("No board with id " + call.params.get("rapidViewId"));
        JSONArray swimlanes = board.getJSONArray("swimlanes");
        JSONObject swimlanesData = new JSONObject().put("swimlaneStrategy", swimlanes.length() > 0 ? "custom" : "none");
        if (swimlanes.length() > 0) swimlanesData.put("customSwimlanesData", new JSONObject().put("swimlanes", swimlanes));
        return new JSONObject().put("swimlanesData", swimlanesData)
                .put("sprintsData", new JSONObject().put("sprints", board.getJSONArray("sprints")));
    }

    // ---- lookups ----

    private JSONArray list(String name) {
        return data.getJSONArray(name);
    }

    private JSONObject field(String id) {
        return find(list("fields"), "id", id);
    }

    private JSONObject issue(String key) {
        JSONObject issue = find(list("issues"), "key", key);
        if (issue == null) issue = find(list("issues"), "id", key);
        if (issue == null) throw notFound("Issue Does Not Exist");
        return issue;
    }

    private static String itemType(JSONObject def) {
        JSONObject schema = def.getJSONObject("schema");
        return schema.getString("type").equals("array") ? schema.getString("items") : schema.getString("type");
    }

    /** The objects that a field's values refer to, or null for a field of plain values. */
    private JSONArray allowed(JSONObject def, JSONObject project) {
        switch (itemType(def)) {
        case "project": return list("projects");
        case "issuetype": return list("issuetypes");
        case "status": return list("statuses");
        case "priority": return list("priorities");
        case "user": return list("users");
        case "component": return project.getJSONArray("components");
        case "version": return project.getJSONArray("versions");
        case "option": return def.getJSONArray("allowedValues");
        default: return null;
        }
    }

    private static JSONObject find(JSONArray list, String key, Object value) {
        for (Object o : list == null ? new JSONArray() : list) {
            JSONObject item = (JSONObject) o;
            if (item.has(key) && String.valueOf(item.get(key)).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    private static boolean contains(JSONArray list, Object value) {
        for (Object item : list) {
            if (item.equals(value)) return true;
        }
        return false;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) picked.put(key, from.get(key));
        }
        return picked;
    }

    private static JSONObject entity(JSONObject item, String kind, String base) {
        return pick(item, PUBLIC).put("self", base + "/rest/api/2/" + kind + "/" + item.opt(item.has("id") ? "id" : "name"));
    }

    private static JSONArray entities(JSONArray items, String kind, String base) {
        JSONArray entities = new JSONArray();
        for (Object item : items) {
            entities.put(entity((JSONObject) item, kind, base));
        }
        return entities;
    }

    private static JSONObject errors(String message) {
        return new JSONObject().put("errorMessages", new JSONArray().put(message)).put("errors", new JSONObject());
    }

    /** A 400 body naming what is wrong with each field, as createIssues reads it. */
    private static JSONObject fieldErrors(JSONObject errors) {
        return new JSONObject().put("errorMessages", new JSONArray()).put("errors", errors);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    }

    private static Reply notFound(String message) {
        return new Reply(404, errors(message));
    }

    private static Reply badJql(String message) {
        return new Reply(400, errors(message));
    }
}
