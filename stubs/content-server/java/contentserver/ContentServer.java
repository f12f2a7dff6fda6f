/*
 * Stand-in for the portal's content server (content_json.php), which can't be had here. It listens
 * on 127.0.0.1 as the JVM's HTTP proxy, so the hosts that the app names stay as they are, and
 * computes every answer from the data beside it: lists (mr, l), searches (q), details (id), the
 * dates' filter (marathonsearch with the opt... flags), galleries (id, dates) and the ads; and it
 * serves each picture that the data names as one placeholder image.
 */
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentServer {

    private static final String[] AREAS = {"meldungen.json", "laufberichte.json", "marathon.json", "bilder.json", "werbung.json"};
    private static final String[] TEXTS = {"title", "marathon_name", "html"};

    private final Map<String, JsonElement> mData = new HashMap<>();
    private final Set<String> mPictures = new HashSet<>();
    private final byte[] mPlaceholder;
    private final HttpServer mServer;

    /**
     * Every URL asked for, in order.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private ContentServer() throws IOException {
        for (String area : AREAS) {
            try (InputStream in = ContentServer.class.getResourceAsStream(area)) {
                JsonElement data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonElement.class);
                mData.put(area, data);
                collectPictures(data);
            }
        }
        mPlaceholder = read(ContentServer.class.getResourceAsStream("placeholder.png"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts the server on a free port and points the JVM's proxy setting at it.
     */
    public static ContentServer start() throws IOException {
        ContentServer server = new ContentServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
        return server;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        byte[] body;
        if (uri.getPath().endsWith("/content_json.php")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            body = answer(parameters(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else if (mPictures.contains(uri.toString())) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            body = mPlaceholder;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> parameters) {
        String area = parameters.get("area");
        JsonElement data = mData.get(area);
        JsonElement content;
        if (data == null) {
            content = null;
        } else if (data.isJsonObject()) {
            JsonObject ads = new JsonObject();
            ads.add("list_items", data);
            content = ads;
        } else if (area.equals("bilder.json")) {
            JsonArray pictures = new JsonArray();
            for (JsonElement picture : data.getAsJsonArray()) {
                JsonObject item = picture.getAsJsonObject();
                if (item.get("gallery").getAsString().equals(parameters.get("id"))
                        && item.get("dates").getAsBoolean() == parameters.containsKey("dates")) {
                    pictures.add(item);
                }
            }
            content = list(pictures, 0, pictures.size());
        } else if (parameters.containsKey("id")) {
            content = null;
            for (JsonElement item : data.getAsJsonArray()) {
                if (item.getAsJsonObject().get("id").getAsString().equals(parameters.get("id"))) {
                    content = item;
                }
            }
        } else {
            JsonArray found = new JsonArray();
            for (JsonElement item : data.getAsJsonArray()) {
                if (matchesQuery(item.getAsJsonObject(), parameters.get("q"))
                        && (!parameters.containsKey("marathonsearch") || matchesFilter(item.getAsJsonObject(), parameters))) {
                    found.add(item);
                }
            }
            content = list(found, number(parameters.get("l"), 0), number(parameters.get("mr"), found.size()));
        }

        JsonObject response = new JsonObject();
        response.addProperty("area", area);
        response.addProperty("error", 0);
        response.addProperty("timestamp", System.currentTimeMillis() / 1000);
        if (content == null) {
            response.addProperty("content", "");
        } else {
            response.add("content", content);
        }
        return response.toString();
    }

    // A page of the items, or null where there are none
    private static JsonObject list(JsonArray items, int limit, int maxRows) {
        JsonArray page = new JsonArray();
        for (int i = limit; i < Math.min(items.size(), limit + maxRows); i++) {
            page.add(items.get(i));
        }
        if (page.size() == 0) {
            return null;
        }
        JsonObject content = new JsonObject();
        content.add("list_items", page);
        content.addProperty("count", String.valueOf(items.size()));
        content.addProperty("current_limit", limit);
        content.addProperty("current_max_rows", maxRows);
        return content;
    }

    private static boolean matchesQuery(JsonObject item, String query) {
        if (query == null) {
            return true;
        }
        for (String text : TEXTS) {
            if (item.has(text) && item.get(text).getAsString().toLowerCase().contains(query.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // A date matches when any of its categories is asked for
    private static boolean matchesFilter(JsonObject item, Map<String, String> parameters) {
        for (JsonElement category : item.getAsJsonArray("categories")) {
            if ("true".equals(parameters.get(category.getAsString()))) {
                return true;
            }
        }
        return false;
    }

    private static int number(String value, int otherwise) {
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }

    private static Map<String, String> parameters(String rawQuery) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return parameters;
    }

    private void collectPictures(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectPictures(child);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : element.getAsJsonObject().entrySet()) {
                collectPictures(child.getValue());
            }
        } else if (element.isJsonPrimitive() && element.getAsString().endsWith(".png")) {
            mPictures.add(element.getAsString());
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
