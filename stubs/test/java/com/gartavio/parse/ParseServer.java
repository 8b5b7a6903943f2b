/*
 * Stand-in for the game's Parse server (not rebuilt): an HTTP server on loopback answering the
 * REST calls that the Parse SDK makes for this app: create, update, fetch, query by equality and
 * cloud function. Objects are kept in memory. The game's cloud functions are not in the project:
 * a function answers with its own parameters.
 */
package com.gartavio.parse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseServer {
    private static final String NAME = "[A-Za-z][A-Za-z0-9_]*";
    private final HttpServer http;
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<String, Map<String, JSONObject>>();

    /** Starts on a free loopback port; the SDK's server URL is then url(). */
    public ParseServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/parse/", this::handle);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/parse/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Application-id headers are never checked here, unlike Parse Server, which refuses a request
     * without one.
     */
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String method = body.has("_method") ? (String) body.remove("_method") : ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().substring("/parse/".length()).split("/");
            reply = answer(method, path, body).toString();
        } catch (ParseError e) {
            status = e.status;
            reply = "{\"code\":" + e.code + ",\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            reply = "{\"code\":107,\"error\":\"invalid JSON\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject answer(String method, String[] path, JSONObject body) throws JSONException, ParseError {
        if (path[0].equals("functions") && path.length == 2) {
            if (!path[1].matches(NAME)) {
                throw new ParseError(400, 141, "Invalid function: " + path[1]);
            }
            return new JSONObject().put("result", body);
        }
        if (!path[0].equals("classes") || path.length < 2 || path.length > 3) {
            throw new ParseError(404, 100, "unknown path");
        }
        if (!path[1].matches(NAME)) {
            throw new ParseError(400, 103, "Invalid class name: " + path[1]);
        }
        Map<String, JSONObject> objects = classes.computeIfAbsent(path[1], k -> new HashMap<String, JSONObject>());
        String now = now();
        if (path.length == 2 && method.equals("POST")) {
            // Ids are a random UUID's first ten characters, hyphen included, while Parse Server's
            // ids are ten alphanumeric characters.
            String id = UUID.randomUUID().toString().substring(0, 10);
            objects.put(id, copy(body).put("objectId", id).put("createdAt", now).put("updatedAt", now));
            // A create is answered with status 200 here, where Parse Server answers 201 Created.
            return new JSONObject().put("objectId", id).put("createdAt", now);
        }
        if (path.length == 2 && method.equals("GET")) {
            // The SDK sends the constraints as JSON text.
            JSONObject where = body.has("where") ? new JSONObject(body.getString("where")) : null;
            JSONArray results = new JSONArray();
            for (JSONObject o : objects.values()) {
                if (where == null || matches(o, where)) {
                    results.put(o);
                }
            }
            return new JSONObject().put("results", results);
        }
        JSONObject o = objects.get(path[2]);
        if (o == null) {
            throw new ParseError(404, 101, "Object not found.");
        }
        if (method.equals("GET")) {
            return o;
        }
        if (method.equals("PUT")) {
            for (Iterator<String> i = body.keys(); i.hasNext();) {
                String k = i.next();
                // Fields are stored as sent, so an Increment or other __op object is kept as it is
                // rather than applied as Parse Server does.
                o.put(k, body.get(k));
            }
            o.put("updatedAt", now);
            return new JSONObject().put("updatedAt", now);
        }
        throw new ParseError(400, 100, "unsupported: " + method);
    }

    private static boolean matches(JSONObject o, JSONObject where) throws JSONException {
        for (Iterator<String> i = where.keys(); i.hasNext();) {
            String k = i.next();
            // Only equality of string forms is tested, so an operator such as $gt is compared as
            // text and fails to match, unlike in Parse Server.
            if (!o.has(k) || !String.valueOf(o.get(k)).equals(String.valueOf(where.get(k)))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static class ParseError extends Exception {
        final int status, code;

        ParseError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
