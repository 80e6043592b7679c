/*
 * Stand-in for the app's Parse server and its cloud code, which cannot be had: a small HTTP server
 * on 127.0.0.1 that speaks the REST paths the Parse Android SDK 1.13 uses.
 *   POST /parse/functions/templates {category_id}     -> the category's templates (data/templates.json)
 *   POST /parse/functions/featured  {offset, limit}   -> a page of the GIF catalogue (data/gifs.json)
 *   POST /parse/functions/search    {q, offset, limit}-> a page of the GIFs whose words contain q
 *   GET  /parse/config                                -> data/config.json as the config's params
 *   POST /parse/events/<Name>       {dimensions}      -> recorded (events()) and printed
 *   GET  /files/<name>                                -> data/files, "${base}" in JSON files
 *                                                       replaced by this server's own address
 * Run alone: java -cp <gson.jar> stubs/server/parsestandin/ParseStandIn.java [port] [data dir]
 */
package parsestandin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ParseStandIn {
    /** One analytics event as the app sent it. */
    public static class Event {
        public final String name;
        public final JsonObject dimensions;

        Event(String name, JsonObject dimensions) {
            this.name = name;
            this.dimensions = dimensions;
        }
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final File dataDir;
    private final String base;
    private final JsonObject config;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public ParseStandIn(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.base = "http://127.0.0.1:" + port + "/";
        this.config = readJson("config.json").getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/parse/", this::handleParse);
        server.createContext("/files/", this::handleFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1337;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        new ParseStandIn(port, data).start();
        System.out.println("Parse stand-in on http://127.0.0.1:" + port + "/parse/");
    }

    public ParseStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Sets one config parameter, as the dashboard of a real server would. */
    public void setConfig(String key, String value) {
        // Only string values can be set this way, while a Parse Server's config parameters may
        // also be numbers, booleans, arrays, objects, dates or files.
        config.addProperty(key, value);
    }

    /**
     * Request headers are never read, so no application ID or key is checked, whereas a Parse
     * Server answers a request that lacks the X-Parse-Application-Id header with a 403
     * unauthorized error.
     */
    private void handleParse(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/parse/".length());
        JsonObject body = readBody(exchange.getRequestBody());
        try {
            // Any HTTP method on this path only reads the config and the body is ignored; a Parse
            // Server also takes a PUT with the master key to change parameters, which here is done
            // through setConfig instead.
            if (path.equals("config")) {
                JsonObject answer = new JsonObject();
                answer.add("params", config);
                send(exchange, 200, answer);
            } else if (path.startsWith("events/")) {
                String name = path.substring("events/".length());
                JsonObject dimensions = body.has("dimensions") ? body.getAsJsonObject("dimensions") : new JsonObject();
                events.add(new Event(name, dimensions));
                System.out.println("[parse stand-in] event " + name + " " + dimensions);
                send(exchange, 200, new JsonObject());
            } else if (path.startsWith("functions/")) {
                JsonObject answer = new JsonObject();
                answer.add("result", callFunction(path.substring("functions/".length()), body));
                send(exchange, 200, answer);
            } else {
                sendError(exchange, 404, 119, "no such path: " + path);
            }
        } catch (IllegalArgumentException e) {
            sendError(exchange, 400, 141, e.getMessage());
        }
    }

    private JsonElement callFunction(String name, JsonObject params) throws IOException {
        switch (name) {
            case "templates":
                return templates(params.has("category_id") ? params.get("category_id").getAsString() : "");
            case "featured":
                return gifPage(null, params);
            case "search":
                return gifPage(params.has("q") && !params.get("q").isJsonNull() ? params.get("q").getAsString() : "", params);
            default:
                throw new IllegalArgumentException("function not found: " + name);
        }
    }

    private JsonObject templates(String categoryId) throws IOException {
        JsonArray items = new JsonArray();
        JsonObject all = readJson("templates.json").getAsJsonObject();
        if (all.has(categoryId)) {
            for (JsonElement t : all.getAsJsonArray(categoryId)) {
                JsonObject item = new JsonObject();
                item.addProperty("name", t.getAsJsonObject().get("name").getAsString());
                item.addProperty("structure_file_url", base + "files/" + t.getAsJsonObject().get("file").getAsString());
                items.add(item);
            }
        }
        JsonObject templates = new JsonObject();
        templates.add("items", items);
        JsonObject result = new JsonObject();
        result.add("templates", templates);
        return result;
    }

    /** The featured feed when query is null (with the promotion), else the GIFs matching query. */
    private JsonObject gifPage(String query, JsonObject params) throws IOException {
        int offset = params.has("offset") ? params.get("offset").getAsInt() : 0;
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 20;
        JsonObject catalogue = readJson("gifs.json").getAsJsonObject();
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("gifs")) {
            JsonObject gif = e.getAsJsonObject();
            if (query == null || matches(gif, query.toLowerCase(Locale.ROOT))) {
                matches.add(gif);
            }
        }
        JsonArray images = new JsonArray();
        for (int i = offset; i < Math.min(matches.size(), offset + limit); i++) {
            JsonObject gif = matches.get(i);
            String url = base + "files/" + gif.get("file").getAsString();
            JsonObject image = new JsonObject();
            image.addProperty("id", gif.get("id").getAsString());
            image.addProperty("url", url);
            image.addProperty("preview_url", url);
            image.addProperty("preferred_url", url);
            images.add(image);
        }
        JsonObject gifs = new JsonObject();
        gifs.add("images", images);
        JsonObject result = new JsonObject();
        result.add("gifs", gifs);
        if (query == null && catalogue.has("promotion")) {
            JsonObject promo = catalogue.getAsJsonObject("promotion");
            JsonObject promotion = new JsonObject();
            promotion.addProperty("banner_url", base + "files/" + promo.get("banner").getAsString());
            promotion.addProperty("click_url", base + promo.get("click").getAsString());
            result.add("promotion", promotion);
        }
        return result;
    }

    private static boolean matches(JsonObject gif, String query) {
        for (JsonElement word : gif.getAsJsonArray("words")) {
            if (!query.isEmpty() && word.getAsString().contains(query)) {
                return true;
            }
        }
        return false;
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(new File(dataDir, "files"), name);
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = "application/octet-stream";
        if (name.endsWith(".json")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (name.endsWith(".gif")) {
            type = "image/gif";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement readJson(String name) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8), JsonElement.class);
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        JsonElement body = bytes.length == 0 ? null : GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonElement.class);
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error", message);
        send(exchange, status, error);
    }
}
