/*
 * Stand-in for the app's backend and its push service (../shared/API.md), which can't be had here:
 * the JDK's HTTP server on 127.0.0.1 with all state in memory. It is compiled for the tests and the
 * start only, not into the app.
 */
package standin;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    public final String url;
    private final HttpServer server;
    private final Map<String, JSONObject> users = new HashMap<>();
    /** Each device's pending pushes, by its access key: {type, json}. */
    private final Map<String, List<JSONObject>> pushes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JSONObject> groups = new ArrayList<>();
    private final List<JSONObject> notices = new ArrayList<>();
    private final List<JSONObject> replies = new ArrayList<>();
    private int lastId;
    private long clock;

    /** Port 0 takes a free one. */
    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The operator's call: a story, pushed to every signed-in device. */
    public synchronized JSONObject addStory(String name, String text) throws JSONException {
        long now = now();
        JSONObject story = new JSONObject().put("story_id", id("story")).put("write_id", "operator")
                .put("language", "all").put("text", text).put("image", "").put("image_size", "")
                .put("creation", now).put("last_modify", now)
                .put("user_info", new JSONObject().put("name", name).put("user_image", ""));
        for (String key : pushes.keySet()) {
            push(key, "story", story);
        }
        return story;
    }

    /** The operator's call: a notice in one language. */
    public synchronized JSONObject addNotice(String language, String name, String text) throws JSONException {
        long now = now();
        JSONObject notice = new JSONObject().put("notice_id", id("notice")).put("language", language)
                .put("name", name).put("user_image", "").put("text", text).put("creation", now).put("last_modify", now);
        notices.add(notice);
        return notice;
    }

    /** The user of that access key, as the backend holds it. */
    public synchronized JSONObject user(String accessKey) {
        try {
            return new JSONObject(users.get(accessKey).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The push service: hands the device's pending pushes to the app's receiver as broadcasts. */
    public void deliver(Context device, String accessKey) {
        List<JSONObject> pending = new ArrayList<>();
        synchronized (this) {
            if (pushes.containsKey(accessKey)) {
                pending.addAll(pushes.get(accessKey));
                pushes.get(accessKey).clear();
            }
        }
        for (JSONObject push : pending) {
            device.sendBroadcast(new Intent("com.bellazo.idolrank.PUSH").setPackage(device.getPackageName())
                    .putExtra("type", push.optString("type")).putExtra("json", push.optString("json")));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] answer;
        try {
            if (path.startsWith("/image/")) {
                answer = images.get(path.substring(7));
                if (answer == null) {
                    throw new Refused(404);
                }
            } else {
                answer = answer(path, params(exchange, body)).toString().getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        } catch (Refused | JSONException | RuntimeException e) {
            int code = e instanceof Refused ? ((Refused) e).code : 400;
            status = code == 444 ? 401 : code;
            answer = ("{\"error\": {\"code\": " + code + "}}").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private JSONObject answer(String path, Map<String, Object> p) throws JSONException, Refused {
        if (path.equals("/user/guest")) {
            String key = UUID.randomUUID().toString();
            JSONObject user = new JSONObject().put("user_id", id("user")).put("access_key", key)
                    .put("user_type", "guest").put("name", "guest " + lastId).put("user_image", "")
                    .put("image_url", url + "/image/").put("notification_push_flag", false).put("hart", 0);
            users.put(key, user);
            pushes.put(key, new ArrayList<JSONObject>());
            return new JSONObject().put("info", user);
        }
        JSONObject user = users.get(str(p, "access_key"));
        if (user == null) {
            throw new Refused(444);
        }
        long now = now();
        JSONObject doc;
        switch (path) {
            case "/user/name":
                doc = user.put("name", str(p, "name")).put("user_type", "user");
                break;
            case "/user/image":
                String file = id("image") + ".jpg";
                images.put(file, (byte[]) p.get("image"));
                doc = user.put("user_image", file);
                break;
            case "/user/notification":
                doc = user.put("notification_push_flag", Boolean.parseBoolean(str(p, "notification_push_flag")));
                break;
            case "/hart/add":
                user.put("hart", user.getInt("hart") + 1);
                doc = new JSONObject().put("hart", user.getInt("hart"));
                break;
            case "/group/create":
                doc = new JSONObject().put("group_id", id("group")).put("language", str(p, "language"))
                        .put("title", str(p, "title")).put("text", str(p, "text"))
                        .put("user_image", user.getString("user_image")).put("creation", now).put("last_modify", now);
                groups.add(doc);
                break;
            case "/chat/create":
                doc = new JSONObject().put("chat_id", id("chat")).put("group_id", str(p, "group_id"))
                        .put("write_id", user.getString("user_id")).put("name", user.getString("name"))
                        .put("user_image", user.getString("user_image")).put("text", str(p, "text"))
                        .put("creation", now).put("delete", false);
                for (String key : pushes.keySet()) {
                    push(key, "chat", doc);
                }
                break;
            case "/reply/create":
                doc = new JSONObject().put("reply_id", id("reply")).put("story_id", str(p, "story_id"))
                        .put("write_id", user.getString("user_id")).put("text", str(p, "text"))
                        .put("creation", now).put("delete", false).put("user_info", new JSONObject()
                                .put("name", user.getString("name")).put("user_image", user.getString("user_image")));
                replies.add(doc);
                break;
            case "/group/lookup":
                return new JSONObject().put("items", new JSONArray(lookup(groups, "language", "last_modify", p)));
            case "/notice/lookup":
                return new JSONObject().put("items", new JSONArray(lookup(notices, "language", "creation", p)));
            case "/reply/lookup":
                return new JSONObject().put("items", new JSONArray(lookup(replies, "story_id", "creation", p)));
            case "/reply/lookup_queue":
                for (JSONObject reply : lookup(replies, "story_id", "creation", p)) {
                    push(user.getString("access_key"), "reply", reply);
                }
                return new JSONObject();
            default:
                throw new Refused(404);
        }
        return new JSONObject().put("info", doc);
    }

    /**
     * The documents whose field matches the parameter of that name (a language also takes "all"),
     * beyond the exclusive time bound (below it when older), newest first, at most limit.
     */
    private List<JSONObject> lookup(List<JSONObject> docs, String field, String timeField, Map<String, Object> p)
            throws JSONException {
        long bound = Long.parseLong(str(p, timeField));
        boolean older = Boolean.parseBoolean(str(p, "older"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject doc : docs) {
            long time = doc.getLong(timeField);
            boolean matches = doc.getString(field).equals(str(p, field)) || doc.getString(field).equals("all");
            if (matches && (older ? time < bound : time > bound)) {
                found.add(doc);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong(timeField), a.optLong(timeField)));
        return found.subList(0, Math.min(found.size(), Integer.parseInt(str(p, "limit"))));
    }

    private void push(String accessKey, String type, JSONObject doc) throws JSONException {
        pushes.get(accessKey).add(new JSONObject().put("type", type).put("json", doc.toString()));
    }

    private String id(String kind) {
        return kind + "-" + (++lastId);
    }

    /** Milliseconds, never the same twice, so that exclusive bounds page cleanly. */
    private long now() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private static String str(Map<String, Object> p, String name) {
        Object value = p.get(name);
        return value == null ? "" : value.toString();
    }

    /** Form parameters from the query and the body; a multipart file part's value is its bytes. */
    private static Map<String, Object> params(HttpExchange exchange, byte[] body) {
        Map<String, Object> p = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), p);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            form(new String(body, UTF_8), p);
            return p;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                byte[] value = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
                boolean file = part.substring(0, head).contains("filename=");
                p.put(name.group(1), file ? value : new String(value, UTF_8));
            }
        }
        return p;
    }

    private static void form(String encoded, Map<String, Object> p) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }
}
