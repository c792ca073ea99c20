/*
 * Stand-in for the app's backend (https://api.example/api/v3 and https://web-service.example/api/v3),
 * which can't be had here. A small HTTPS server on 127.0.0.1:443 that does the real work on what it
 * is sent: it serves the sample course in stubs/server/data, signs users in and up, stores the
 * states that users upload and answers state downloads from what it stored, and keeps the profile
 * photo that a user uploads (multipart) under /avatars/<user id>.png. Paths under /v1/ are
 * the assistant's API (AssistantApi).
 */
package com.qualadex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request by path: /v1/ goes to an AssistantApi made on first use from the
 * product_vars content, and GETs on content names under /api/v3/ are served from the JSON files
 * read at construction. Other paths need the X-User-Email and X-User-Token headers and act on that
 * user's stored states. No executor is set on the HttpsServer, so the JDK runs every handler on
 * the one thread that start() creates, one request at a time. After each non-GET request, the
 * users and states are written to the saved file when one is set.
 */
public class StubServer {

    private static final String API = "/api/v3/";
    private static final String AVATAR = "avatar";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** The state paths that a progress reset (the user's last_reset_at) clears, as SyncUtils.deleteStates does. */
    private static final List<String> RESET_PATHS = List.of("flashcard_states", "category_states", "user_states", "bookmarks",
            "notes", "topic_states", "asset_association_states", "attachment_states", "ratings", "checklist_states",
            "todo_list_item_states");

    private final Path dataDir;
    private final Map<String, JsonArray> content = new HashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    /** user id -> state path -> the states that user uploaded. */
    private final Map<Integer, Map<String, JsonArray>> states = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(900000);
    /** user id -> the user's profile photo (PNG), as uploaded. */
    private final Map<Integer, byte[]> avatars = new HashMap<>();
    private HttpsServer server;
    private AssistantApi assistant;
    /** Where the users and their states are kept between runs (-Dstub.saved); null: in memory only. */
    private Path saved;

    public StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        load();
    }

    /** Starts serving on 127.0.0.1:port with the key in keystore (PKCS12, password changeit). */
    public StubServer start(int port, String keystore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Starts the server as the build's JVM settings name it (-Dstub.keystore, -Dstub.port). */
    public static StubServer startFromSystemProperties() throws Exception {
        StubServer stub = new StubServer(Paths.get(System.getProperty("stub.data", "stubs/server/data")));
        if (System.getProperty("stub.saved") != null) {
            stub.restore(Paths.get(System.getProperty("stub.saved")));
        }
        return stub.start(Integer.getInteger("stub.port", 443), System.getProperty("stub.keystore"));
    }

    /** Keeps the users and their states in file from now on, restoring those that a former run kept there. */
    private void restore(Path file) throws IOException {
        saved = file;
        if (Files.exists(file)) {
            JsonObject kept = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            users.clear();
            states.clear();
            for (JsonElement user : kept.getAsJsonArray("users")) {
                addUser(user.getAsJsonObject());
            }
            nextId.set(kept.get("next_id").getAsInt());
        }
    }

    private void save() throws IOException {
        JsonArray all = new JsonArray();
        for (JsonObject user : users) {
            JsonObject copy = user.deepCopy();
            copy.add("states", new Gson().toJsonTree(states.getOrDefault(user.get("id").getAsInt(), new HashMap<>())));
            all.add(copy);
        }
        JsonObject kept = new JsonObject();
        kept.add("users", all);
        kept.addProperty("next_id", nextId.get());
        Files.writeString(saved, kept.toString());
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        startFromSystemProperties();
        System.out.println("stub server listening on 127.0.0.1:" + Integer.getInteger("stub.port", 443));
    }

    private void load() throws IOException {
        try (var files = Files.list(dataDir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".json")) {
                    continue;
                }
                JsonElement json = JsonParser.parseString(Files.readString(file));
                if (name.equals("users.json")) {
                    for (JsonElement user : json.getAsJsonArray()) {
                        // signed in from before: sessions outlive a restart, as a server's do
                        user.getAsJsonObject().addProperty("authentication_token", session(user.getAsJsonObject()));
                        addUser(user.getAsJsonObject());
                    }
                } else {
                    content.put(name.substring(0, name.length() - 5), json.getAsJsonArray());
                }
            }
        }
    }

    private void addUser(JsonObject user) {
        JsonObject seeded = user.has("states") ? user.remove("states").getAsJsonObject() : new JsonObject();
        users.add(user);
        Map<String, JsonArray> own = states.computeIfAbsent(user.get("id").getAsInt(), id -> new HashMap<>());
        for (Map.Entry<String, JsonElement> entry : seeded.entrySet()) {
            own.put(entry.getKey(), entry.getValue().getAsJsonArray());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            if (path.startsWith("/v1/")) {
                if (assistant == null) {
                    assistant = new AssistantApi(content.get("product_vars"));
                }
                AssistantApi.Reply answer = assistant.handle(exchange.getRequestMethod(), path,
                        exchange.getRequestHeaders().getFirst("Authorization"), readBody(exchange));
                reply(exchange, answer.status(), answer.body());
                return;
            }
            if (!path.startsWith(API)) {
                reply(exchange, 404, error("No such path: " + path));
                return;
            }
            String[] parts = path.substring(API.length()).replaceAll("/+$", "").split("/");
            Map<String, String> query = query(uri.getRawQuery());
            String method = exchange.getRequestMethod();
            JsonElement body = readBody(exchange);
            route(exchange, method, parts, query, body);
            if (saved != null && !method.equals("GET")) {
                save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, error(String.valueOf(e)));
        }
    }

    private void route(HttpExchange exchange, String method, String[] parts, Map<String, String> query,
            JsonElement body) throws IOException {
        String resource = parts[0];
        if (resource.equals("users") && parts.length > 1 && parts[1].equals("sign_in") && method.equals("POST")) {
            signIn(exchange, body.getAsJsonObject());
            return;
        }
        if (resource.equals("users") && parts.length == 1 && method.equals("POST")) {
            signUp(exchange, body.getAsJsonObject());
            return;
        }
        if (resource.equals("users") && parts.length > 1 && parts[1].equals("password") && !uploaded(body).get(0).has("current_password")) {
            // a request for a password change link, by email (a real server mails it)
            boolean known = userByEmail(string(uploaded(body).get(0), "email")) != null;
            reply(exchange, known ? 200 : 404, known ? envelope(new JsonArray()) : error("Email not found."));
            return;
        }
        if (resource.equals("discussions")) {
            discussions(exchange, method, parts, query, body);
            return;
        }
        if (resource.equals("avatars") && parts.length > 1 && method.equals("GET")) {
            byte[] avatar = avatars.get(Integer.parseInt(parts[1].replaceAll("\\D", "")));
            if (avatar == null) {
                reply(exchange, 404, error("No such avatar."));
            } else {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, avatar.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(avatar);
                }
            }
            return;
        }
        if (content.containsKey(resource) && method.equals("GET")) {
            JsonArray items = content.get(resource);
            if (parts.length > 1) {
                items = withId(items, parts[1]);
            }
            page(exchange, updatedAfter(items, lastUpdatedAt(exchange)), query);
            return;
        }

        JsonObject user = authenticated(exchange);
        if (user == null) {
            reply(exchange, 401, error("You need to sign in or sign up before continuing."));
            return;
        }
        if (resource.equals("users") || resource.equals("user_profile")) {
            account(exchange, method, parts, user, body);
            return;
        }

        Map<String, JsonArray> own = states.computeIfAbsent(user.get("id").getAsInt(), id -> new HashMap<>());
        JsonArray stored = own.computeIfAbsent(resource, r -> new JsonArray());
        switch (method) {
            case "GET":
                // user quizzes come whole: the app removes each local quiz that the answer lacks
                page(exchange, resource.equals("user_quizzes") ? stored : updatedAfter(stored, lastUpdatedAt(exchange)), query);
                break;
            case "DELETE":
                if (parts.length > 1) {
                    remove(stored, parts[1]);
                }
                for (JsonObject item : uploaded(body)) {
                    removeSameAsset(stored, item);
                }
                reply(exchange, 200, envelope(new JsonArray()));
                break;
            case "PUT":
                if (resource.equals("user_profiles")) {
                    // one profile per user: {"user_profile": {key: value}}, the entries merged
                    JsonObject profile = stored.size() > 0 ? stored.get(0).getAsJsonObject() : new JsonObject();
                    JsonObject entries = profile.has("user_profile") ? profile.getAsJsonObject("user_profile") : new JsonObject();
                    body.getAsJsonObject().getAsJsonObject("user_profile").entrySet().forEach(e -> entries.add(e.getKey(), e.getValue()));
                    profile.add("user_profile", entries);
                    reply(exchange, 200, envelope(single(store(stored, profile, user))));
                    break;
                }
                // fall through: stored like a POST
            default:
                JsonArray saved = new JsonArray();
                for (JsonObject item : uploaded(body)) {
                    JsonObject copy = store(stored, item, user);
                    if (resource.equals("user_quizzes")) {
                        // a new user quiz is known by its id, and keeps its states under a category of that id
                        for (String name : List.of("quiz_id", "category_id")) {
                            if (!copy.has(name) || copy.get(name).isJsonNull() || copy.get(name).getAsInt() <= 0) {
                                copy.addProperty(name, copy.get("id").getAsInt());
                            }
                        }
                    }
                    saved.add(copy);
                }
                reply(exchange, 200, envelope(saved));
        }
    }

    /**
     * Comments on flashcards, which every user sees: GET ?flashcard_id= gives its comments, each
     * with its replies (parent_id: the comment's id); GET ?mine=true gives the signed-in user's own
     * comments and replies, newest first; a signed-in user POSTs a comment or reply and PUTs
     * discussions/ID to edit an own one.
     */
    private void discussions(HttpExchange exchange, String method, String[] parts, Map<String, String> query,
            JsonElement body) throws IOException {
        JsonArray all = content.computeIfAbsent("discussions", k -> new JsonArray());
        JsonObject user = authenticated(exchange);
        if (method.equals("GET") && query.containsKey("mine")) {
            if (user == null) {
                reply(exchange, 401, error("You need to sign in."));
                return;
            }
            List<JsonObject> own = new ArrayList<>();
            for (JsonElement element : all) {
                if (string(element.getAsJsonObject(), "user_id").equals(string(user, "id"))) {
                    own.add(element.getAsJsonObject());
                }
            }
            own.sort(Comparator.comparingLong((JsonObject item) -> item.get("created_at").getAsLong()).reversed());
            JsonArray data = new JsonArray();
            own.forEach(data::add);
            reply(exchange, 200, envelope(data));
            return;
        }
        if (method.equals("GET")) {
            Map<String, JsonObject> comments = new LinkedHashMap<>();
            for (JsonElement element : all) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (string(item, "flashcard_id").equals(query.get("flashcard_id")) && item.get("parent_id").getAsInt() == 0) {
                    item.add("replies", new JsonArray());
                    comments.put(string(item, "id"), item);
                }
            }
            for (JsonElement element : all) {
                JsonObject parent = comments.get(string(element.getAsJsonObject(), "parent_id"));
                if (parent != null) {
                    parent.getAsJsonArray("replies").add(element);
                }
            }
            JsonArray data = new JsonArray();
            comments.values().forEach(data::add);
            reply(exchange, 200, envelope(data));
            return;
        }
        List<JsonObject> sent = uploaded(body);
        if (user == null || sent.isEmpty() || string(sent.get(0), "message").isBlank()) {
            reply(exchange, user == null ? 401 : 422, error(user == null ? "You need to sign in." : "A comment needs a message."));
            return;
        }
        JsonObject item = null;
        if (method.equals("PUT") && parts.length > 1) {
            for (JsonElement element : all) {
                JsonObject own = element.getAsJsonObject();
                if (string(own, "id").equals(parts[1]) && string(own, "user_id").equals(string(user, "id"))) {
                    item = own;
                }
            }
            if (item == null) {
                reply(exchange, 404, error("No such comment of yours."));
                return;
            }
        } else {
            item = new JsonObject();
            item.addProperty("id", nextId.incrementAndGet());
            item.addProperty("flashcard_id", sent.get(0).get("flashcard_id").getAsInt());
            item.addProperty("parent_id", sent.get(0).has("parent_id") ? sent.get(0).get("parent_id").getAsInt() : 0);
            item.addProperty("user_id", user.get("id").getAsInt());
            item.addProperty("user_name", string(user, "first_name"));
            item.addProperty("created_at", now());
            all.add(item);
        }
        item.addProperty("message", string(sent.get(0), "message"));
        item.addProperty("updated_at", now());
        reply(exchange, 200, envelope(single(item)));
    }

    /** Every object in an upload: the members of each array, each object member, or the body itself. */
    private static List<JsonObject> uploaded(JsonElement body) {
        List<JsonObject> items = new ArrayList<>();
        if (body.isJsonArray()) {
            body.getAsJsonArray().forEach(item -> items.add(item.getAsJsonObject()));
        } else if (body.isJsonObject()) {
            boolean nested = false;
            for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    entry.getValue().getAsJsonArray().forEach(item -> items.add(item.getAsJsonObject()));
                    nested = true;
                } else if (entry.getValue().isJsonObject()) {
                    items.add(entry.getValue().getAsJsonObject());
                    nested = true;
                }
            }
            if (!nested) {
                items.add(body.getAsJsonObject());
            }
        }
        return items;
    }

    /** Stores item (replacing the one with its id), stamping id, user id and update time. */
    private JsonObject store(JsonArray stored, JsonObject item, JsonObject user) {
        JsonObject copy = item.deepCopy();
        if (!copy.has("id") || copy.get("id").isJsonNull() || copy.get("id").getAsLong() <= 0) {
            copy.addProperty("id", nextId.incrementAndGet());
        }
        copy.addProperty("user_id", user.get("id").getAsInt());
        copy.addProperty("updated_at", now());
        remove(stored, copy.get("id").getAsString());
        stored.add(copy);
        return copy;
    }

    private void account(HttpExchange exchange, String method, String[] parts, JsonObject user, JsonElement body)
            throws IOException {
        String action = parts.length > 1 ? parts[1] : "";
        if (method.equals("DELETE") && action.isEmpty()) {
            users.remove(user);
            states.remove(user.get("id").getAsInt());
            reply(exchange, 200, envelope(new JsonArray()));
            return;
        }
        if (action.equals("sign_out")) {
            user.remove("authentication_token");
            reply(exchange, 200, envelope(new JsonArray()));
            return;
        }
        if (action.equals("password")) {
            JsonObject request = body.getAsJsonObject();
            if (!string(request, "current_password").equals(string(user, "password"))) {
                reply(exchange, 422, error("Current password is invalid."));
                return;
            }
            user.addProperty("password", string(request, "password"));
        } else if (body.isJsonObject() && body.getAsJsonObject().has(AVATAR)) {
            // a new profile photo (multipart); an empty one deletes it
            int id = user.get("id").getAsInt();
            byte[] avatar = Base64.getDecoder().decode(body.getAsJsonObject().get(AVATAR).getAsString());
            if (avatar.length == 0) {
                avatars.remove(id);
                user.add("avatar_thumb_url", JsonNull.INSTANCE);
            } else {
                avatars.put(id, avatar);
                user.addProperty("avatar_thumb_url", "https://web-service.example/api/v3/avatars/" + id + ".png?v=" + nextId.incrementAndGet());
            }
            user.addProperty("updated_at", now());
        } else if (method.equals("PUT") || method.equals("POST")) {
            for (JsonObject update : uploaded(body)) {
                for (Map.Entry<String, JsonElement> entry : update.entrySet()) {
                    if (!entry.getKey().equals("id") && !entry.getKey().equals("password")) {
                        user.add(entry.getKey(), entry.getValue());
                    }
                }
                if (update.has("last_reset_at")) {
                    dropStatesUntil(user.get("id").getAsInt(), update.get("last_reset_at").getAsLong() * 1000);
                }
            }
            user.addProperty("updated_at", now());
        }
        reply(exchange, 200, envelope(single(publicUser(user))));
    }

    /** A reset of the user's progress: the states made until resetAt (ms) go, as on the device. */
    private void dropStatesUntil(int userId, long resetAt) {
        for (String path : RESET_PATHS) {
            JsonArray stored = states.getOrDefault(userId, Map.of()).getOrDefault(path, new JsonArray());
            for (int i = stored.size() - 1; i >= 0; i--) {
                JsonObject item = stored.get(i).getAsJsonObject();
                JsonElement made = item.has("mobile_created_at") ? item.get("mobile_created_at")
                        : item.has("created_at") ? item.get("created_at") : item.get("timestamp");
                if (made != null && !made.isJsonNull() && made.getAsLong() <= resetAt) {
                    stored.remove(i);
                }
            }
        }
    }

    /** A deleted bookmark, highlight or note: the stored ones of its asset (and creation time) go. */
    private static void removeSameAsset(JsonArray stored, JsonObject item) {
        if (!item.has("asset_id")) {
            return;
        }
        for (int i = stored.size() - 1; i >= 0; i--) {
            JsonObject other = stored.get(i).getAsJsonObject();
            if (Objects.equals(other.get("asset_id"), item.get("asset_id")) && Objects.equals(other.get("asset_type"), item.get("asset_type"))
                    && Objects.equals(other.get("created_at"), item.get("created_at"))) {
                stored.remove(i);
            }
        }
    }

    private void signIn(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject user = userByEmail(string(request, "email"));
        // an admin sign-in link carries the user's admin_login_token instead of the password
        String secret = request.has("admin_login_token") ? "admin_login_token" : "password";
        if (user == null || string(request, secret).isEmpty() || !string(user, secret).equals(string(request, secret))) {
            reply(exchange, 401, error("Invalid email or password."));
            return;
        }
        user.addProperty("authentication_token", session(user));
        reply(exchange, 200, envelope(single(publicUser(user))));
    }

    /** The user's session token, made from the user's id so that it is the same after a restart. */
    private static String session(JsonObject user) {
        return UUID.nameUUIDFromBytes(("session-" + user.get("id").getAsString()).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void signUp(HttpExchange exchange, JsonObject request) throws IOException {
        String email = string(request, "email");
        if (email.isEmpty() || string(request, "password").length() < 6) {
            reply(exchange, 422, error("Enter an email and a password of at least 6 characters."));
            return;
        }
        if (userByEmail(email) != null) {
            reply(exchange, 422, error("Email has already been taken."));
            return;
        }
        JsonObject user = request.deepCopy();
        user.addProperty("id", nextId.incrementAndGet());
        user.addProperty("created_at", now());
        user.addProperty("updated_at", now());
        user.addProperty("authentication_token", UUID.randomUUID().toString());
        addUser(user);
        reply(exchange, 200, envelope(single(publicUser(user))));
    }

    private JsonObject authenticated(HttpExchange exchange) {
        JsonObject user = userByEmail(exchange.getRequestHeaders().getFirst("X-User-Email"));
        String token = exchange.getRequestHeaders().getFirst("X-User-Token");
        return user != null && token != null && token.equals(string(user, "authentication_token")) ? user : null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users) {
            if (email != null && email.equalsIgnoreCase(string(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("admin_login_token");
        return copy;
    }

    private static long lastUpdatedAt(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("X-Last-Updated-At");
        return header == null ? 0 : Long.parseLong(header);
    }

    private static JsonArray updatedAfter(JsonArray items, long since) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            JsonElement updated = item.getAsJsonObject().get("updated_at");
            // at or after: an item stored in the second of the last download comes again, not never
            if (since <= 0 || updated == null || updated.isJsonNull() || updated.getAsLong() >= since) {
                result.add(item);
            }
        }
        return result;
    }

    private static JsonArray withId(JsonArray items, String id) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            if (id.equals(item.getAsJsonObject().get("id").getAsString())) {
                result.add(item);
            }
        }
        return result;
    }

    private static void remove(JsonArray items, String id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonElement itemId = items.get(i).getAsJsonObject().get("id");
            if (itemId != null && id.equals(itemId.getAsString())) {
                items.remove(i);
            }
        }
    }

    private void page(HttpExchange exchange, JsonArray items, Map<String, String> query) throws IOException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(items.size())));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            page.add(items.get(i));
        }
        JsonObject reply = envelope(page);
        reply.addProperty("total_records", items.size());
        reply(exchange, 200, reply);
    }

    private static JsonObject envelope(JsonArray data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("total_records", data.size());
        reply.add("data", data);
        return reply;
    }

    private static JsonArray single(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return query;
    }

    private static JsonElement readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            return multipartAvatar(bytes, type);
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
    }

    /** A multipart form's part "avatar" as {"avatar": its bytes in Base64} ("" when empty or missing). */
    private static JsonObject multipartAvatar(byte[] bytes, String type) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String form = new String(bytes, StandardCharsets.ISO_8859_1);
        String data = "";
        for (String part : form.split(java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && part.substring(0, start).contains("name=\"" + AVATAR + "\"")) {
                data = part.substring(start + 4, part.length() - 2); // without the CRLF before the boundary
            }
        }
        JsonObject avatar = new JsonObject();
        avatar.addProperty(AVATAR, Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.ISO_8859_1)));
        return avatar;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
