/*
 * Stand-in for the assistant's API (https://api.openai.com/v1, Assistants v2), which can't be had
 * here. It keeps threads and their messages; a run completes at once with a reply that it computes
 * from the thread's last user message and the run's additional_instructions (the user's name and
 * answered questions, as the app writes them). Requests need "Authorization: Bearer <api_key>" of
 * the product var assistant_config.
 */
package com.qualadex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the Assistants calls that StubServer forwards under /v1/, holding threads and runs in
 * maps. Unlike the OpenAI API, no model is called and a run never goes through queued or
 * in_progress on the server: it is stored as completed, with its reply already in the thread, and
 * only the create answer reports queued.
 */
class AssistantApi {

    /** An answer: HTTP status and JSON body. */
    record Reply(int status, JsonElement body) {
    }

    private static final Pattern NAME = Pattern.compile("User's name is ([^.]+)\\.");
    private static final Pattern ANSWER = Pattern.compile("f_id: (\\d+), c_id: (\\w+), c: (\\w+)");
    private static final Pattern CURRENT_QUESTION = Pattern.compile("practice question f_id: (\\d+)\\..*?following: (.*)", Pattern.DOTALL);

    private final String apiKey;
    private final String assistantId;
    /** thread id -> its messages, oldest first. */
    private final Map<String, JsonArray> threads = new HashMap<>();
    private final Map<String, JsonObject> runs = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** The key and assistant id come from the product var assistant_config in productVars. */
    AssistantApi(JsonArray productVars) {
        JsonObject config = new JsonObject();
        for (JsonElement productVar : productVars) {
            if ("assistant_config".equals(productVar.getAsJsonObject().get("name").getAsString())) {
                config = JsonParser.parseString(productVar.getAsJsonObject().get("value").getAsString()).getAsJsonObject();
            }
        }
        apiKey = config.has("api_key") ? config.get("api_key").getAsString() : null;
        assistantId = config.has("assistant_id") ? config.get("assistant_id").getAsString() : null;
    }

    /** Answers method on path (under /v1/). */
    Reply handle(String method, String path, String authorization, JsonElement body) {
        // The OpenAI API also requires the header OpenAI-Beta: assistants=v2 for these calls; this
        // stub never reads it, so requests without it succeed here.
        if (apiKey == null || !("Bearer " + apiKey).equals(authorization)) {
            return error(401, "Incorrect API key provided.");
        }
        String[] parts = path.substring("/v1/".length()).replaceAll("/+$", "").split("/");
        if (!parts[0].equals("threads")) {
            return error(404, "Unknown path " + path);
        }
        if (parts.length == 1 && method.equals("POST")) {
            String id = "thread_" + nextId.getAndIncrement();
            threads.put(id, new JsonArray());
            return new Reply(200, object("id", id, "object", "thread"));
        }
        JsonArray messages = threads.get(parts[1]);
        if (messages == null) {
            return error(404, "No thread found with id '" + parts[1] + "'.");
        }
        String resource = parts.length > 2 ? parts[2] : "";
        if (resource.equals("messages") && method.equals("POST")) {
            // The OpenAI API takes the role from the request body; this stub records every posted
            // message as user and reads content only as a plain string, not as an array of parts.
            JsonObject message = message(parts[1], "user", body.getAsJsonObject().get("content").getAsString());
            messages.add(message);
            return new Reply(200, message);
        }
        if (resource.equals("messages") && method.equals("GET")) {
            // Unlike the OpenAI list, which honours limit, order, after and before and adds
            // first_id and last_id, this ignores the query and returns the whole thread.
            JsonArray newestFirst = new JsonArray();
            for (int i = messages.size() - 1; i >= 0; i--) {
                newestFirst.add(messages.get(i));
            }
            JsonObject list = object("object", "list");
            list.add("data", newestFirst);
            list.addProperty("has_more", false);
            return new Reply(200, list);
        }
        if (resource.equals("runs") && parts.length == 3 && method.equals("POST")) {
            JsonObject request = body.getAsJsonObject();
            if (!assistantId.equals(string(request, "assistant_id"))) {
                return error(404, "No assistant found with id '" + string(request, "assistant_id") + "'.");
            }
            String question = null;
            for (JsonElement message : messages) {
                if (message.getAsJsonObject().get("role").getAsString().equals("user")) {
                    question = text(message.getAsJsonObject());
                }
            }
            if (question == null) {
                return error(400, "The thread has no user message.");
            }
            messages.add(message(parts[1], "assistant", reply(question, string(request, "additional_instructions"))));
            JsonObject run = object("id", "run_" + nextId.getAndIncrement(), "object", "thread.run", "thread_id", parts[1],
                    "assistant_id", assistantId, "status", "completed");
            runs.put(run.get("id").getAsString(), run);
            JsonObject queued = run.deepCopy();
            queued.addProperty("status", "queued");
            return new Reply(200, queued);
        }
        JsonObject run = parts.length == 4 && resource.equals("runs") && method.equals("GET") ? runs.get(parts[3]) : null;
        if (run != null && run.get("thread_id").getAsString().equals(parts[1])) {
            return new Reply(200, run);
        }
        return error(404, "Unknown path " + path);
    }

    /**
     * The assistant's answer: it greets the user by name, repeats the question (and the practice
     * question it is about) and sums up the answered questions: how many, how many right, and the
     * category with the most misses. Asked for the notification JSON format, it answers in it.
     */
    static String reply(String question, String instructions) {
        Matcher name = NAME.matcher(instructions);
        int answered = 0, correct = 0;
        Map<String, Integer> missesByCategory = new TreeMap<>();
        for (Matcher answer = ANSWER.matcher(instructions); answer.find(); answered++) {
            if (answer.group(3).equals("true")) {
                correct++;
            } else {
                missesByCategory.merge(answer.group(2), 1, Integer::sum);
            }
        }
        String asked = question.trim();
        String about = "";
        Matcher current = CURRENT_QUESTION.matcher(asked);
        if (current.find()) {
            about = " about practice question " + current.group(1);
            asked = current.group(2).trim();
        }
        String progress = answered == 0 ? "You have not answered any practice questions yet, so start with a short quiz."
                : String.format("You have answered %d practice questions and got %d right (%d%%).", answered, correct, correct * 100 / answered);
        String weakest = missesByCategory.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(e -> " Most of your misses (" + e.getValue() + ") are in category " + e.getKey() + ", so review it next.").orElse("");
        String text = "<p>" + (name.find() ? "Hi " + escape(name.group(1).trim()) + "! " : "")
                + "You asked" + about + ": \u201c" + escape(asked) + "\u201d.</p><p>" + progress + weakest + "</p>";
        if (!instructions.contains("JSON format")) {
            return text;
        }
        JsonObject json = object("title", "Your study check-in", "short_text", progress + weakest, "text", text);
        return "```json\n" + new Gson().toJson(json) + "\n```";
    }

    private JsonObject message(String threadId, String role, String value) {
        JsonObject text = object("value", value);
        text.add("annotations", new JsonArray());
        JsonObject content = object("type", "text");
        content.add("text", text);
        JsonObject message = object("id", "msg_" + nextId.getAndIncrement(), "object", "thread.message", "thread_id", threadId, "role", role);
        message.add("content", new JsonArray());
        message.getAsJsonArray("content").add(content);
        return message;
    }

    private static String text(JsonObject message) {
        return message.getAsJsonArray("content").get(0).getAsJsonObject().getAsJsonObject("text").get("value").getAsString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject object(String... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.add("error", object("message", message, "type", "invalid_request_error"));
        return new Reply(status, error);
    }
}
