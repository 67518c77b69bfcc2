package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the practice's server, which can't be had here. An HTTP server on 127.0.0.1 that
 * answers the paths the app calls under Globals.BaseUrl, from the data of Practice
 * (standin/practice.json). The app reaches it with a ".locl" sign-in, whose base URL is
 * http://local.medapp.example/api/, when the JVM's http.proxyHost is 127.0.0.1 and http.proxyPort
 * this server's port: requests then arrive with an absolute URI, and are routed on the path after
 * "/api/".
 *
 * Parameters are read from the query and, for a POST, from the x-www-form-urlencoded body; their
 * names are matched with case ignored, as the app sends "token" to some paths and "Token" to
 * others. Every path but the two sign-ins needs a token that this server issued, or gets HTTP 401.
 *
 * Alone, on port 8089: mvn -B -q test-compile exec:java -Dexec.mainClass=standin.BackendStandIn
 * -Dexec.classpathScope=test. Another port, after test-compile: mvn -B -q exec:java
 * -Dexec.mainClass=standin.BackendStandIn -Dexec.classpathScope=test -Dexec.args=PORT (in the
 * same run as test-compile, exec.args would also reach the pom's own exec executions).
 */
public final class BackendStandIn {
    private static final int DEFAULT_PORT = 8089;
    private static final String API = "/api/";
    /**
     * The texts the app compares Token (InitialLogin) and Key (Token/Post) with: R.string.user_not_found
     * and R.string.old_version.
     */
    private static final String USER_NOT_FOUND = "UserNotFound";
    private static final String OLD_VERSION = "OldVersion";
    /**
     * The body of a post that worked: the JSON string "OK" (ChangePasswordActivity wants exactly
     * that; the other posts only need HTTP 200).
     */
    private static final String OK = JSONObject.quote("OK");
    private static final int TOKEN_MINUTES = 60;

    private final HttpServer _server;
    private final Practice _practice;
    /**
     * Issued tokens and the user each belongs to.
     */
    private final Map<String, JSONObject> _tokens = new HashMap<>();
    private final SecureRandom _random = new SecureRandom();

    private BackendStandIn(HttpServer server, Practice practice) {
        _server = server;
        _practice = practice;
    }

    /**
     * Starts a stand-in with the data as shipped, its events placed around today. Port 0 takes any
     * free port; port() tells which.
     */
    public static BackendStandIn start(int port) throws IOException {
        Practice practice;
        try {
            practice = Practice.load(LocalDate.now());
        } catch (JSONException e) {
            throw new IOException("standin/practice.json: " + e.getMessage(), e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendStandIn standIn = new BackendStandIn(server, practice);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * Runs until killed; the port is the first argument, 8089 by default.
     */
    public static void main(String[] args) throws Exception {
        BackendStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in on 127.0.0.1:" + standIn.port()
                + "; point http.proxyHost/http.proxyPort at it and sign in with a \".locl\" name.");
        Thread.currentThread().join();
    }

    /**
     * One request. The server has no executor, so requests are handled one at a time and the
     * data needs no locking.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf(API);
            if (api < 0)
                throw new Failure(404, "Not under " + API + ": " + path);
            body = answer(path.substring(api + API.length()), params(exchange));
        } catch (Failure e) {
            status = e.status;
            body = e.getMessage();
        } catch (Exception e) {
            status = 400;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "InitialLogin/Post":
                return signIn(p, false).toString();
            case "Token/Post":
                return signIn(p, true).toString();
        }

        JSONObject user = _tokens.get(p.get("token"));
        if (user == null)
            throw new Failure(401, "Unknown token");

        switch (path) {
            case "hospital/GetHospitals":
                return _practice.hospitals().toString();
            case "aspnetuser/GetUsersByRole":
                return _practice.usersByRole(p.get("role")).toString();
            case "timeslottype/GetTimeSlotTypes":
                return _practice.timeSlotTypes().toString();
            case "EventStatus/GetEventStatuses":
                return _practice.statuses().toString();
            case "Procedures/GetProcedures":
                return _practice.procedures(Integer.parseInt(p.get("surgeonId"))).toString();
            case "Events/GetEvents":
                return _practice.events(p).toString();
            case "Search":
                return _practice.search(p).toString();
            case "SurgeryDetails/GetSurgery":
                return _practice.surgery(Integer.parseInt(p.get("id"))).toString();
            case "TimeSlot/GetTimeSlot":
                return _practice.timeSlot(Integer.parseInt(p.get("id"))).toString();
            case "Notes/Post":
                _practice.setSurgeonNotes(Integer.parseInt(p.get("Id")), p.get("SurgeonNotes"));
                return OK;
            case "EventProcedureNotes/Post":
                _practice.setEventProcedureNotes(Integer.parseInt(p.get("Id")), p.get("SurgeonNotes"));
                return OK;
            case "EventProceduresApp":
                return _practice.eventProcedures(Integer.parseInt(p.get("id"))).toString();
            case "EventProceduresApp/Post":
                _practice.setPerformed(p.get("SurgeonNotes"));
                return OK;
            case "EventProcedureDelete/Post":
                _practice.deleteEventProcedure(Integer.parseInt(p.get("Id")));
                return OK;
            case "EventProcedureAdd/Post":
                _practice.addEventProcedure(Integer.parseInt(p.get("EventId")),
                        Integer.parseInt(p.get("ProcedureId")), p.get("Name"));
                return OK;
            case "UpdateUser/Post":
                return _practice.changePassword(user, p.get("username"), p.get("password"))
                        ? OK : JSONObject.quote(USER_NOT_FOUND);
            default:
                throw new Failure(404, "No such path: " + path);
        }
    }

    /**
     * InitialLogin/Post (username, password, versionCode, ...) answers {Token, ContactId, ClientId,
     * Role}; Token/Post (Username, Password, VersionCode, ...) answers {Key, ExpirationDate,
     * UserId}. On failure Token / Key alone holds OldVersion (versionCode below the practice's
     * minimum) or UserNotFound (name or password wrong). Each success issues a new token.
     */
    private JSONObject signIn(Map<String, String> p, boolean keyForm) throws JSONException {
        String tokenField = keyForm ? "Key" : "Token";
        JSONObject reply = new JSONObject();
        if (_practice.isOutdated(p.get("versionCode")))
            return reply.put(tokenField, OLD_VERSION);
        JSONObject user = _practice.signIn(p.get("username"), p.get("password"));
        if (user == null)
            return reply.put(tokenField, USER_NOT_FOUND);

        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        _tokens.put(token, user);

        reply.put(tokenField, token);
        if (keyForm) {
            reply.put("ExpirationDate", LocalDateTime.now().plusMinutes(TOKEN_MINUTES).format(Practice.JSON_DATE));
            reply.put("UserId", user.getInt("id"));
        } else {
            reply.put("ContactId", user.getInt("id"));
            reply.put("ClientId", _practice.clientId());
            reply.put("Role", user.getString("role"));
        }
        return reply;
    }

    /**
     * The query's and, for a POST, the form body's parameters, URL-decoded, names matched with
     * case ignored. A name without "=" has the empty value, as a null value arrives.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        decode(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod()))
            decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void decode(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), value);
        }
    }

    /**
     * Ends a request with an HTTP status other than 200 and a plain-text reason.
     */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
