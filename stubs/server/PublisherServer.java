// Stand-in for the publisher's server: init.php, getbook.php and getcode.php under app_v2/.release,
// and the media files under content_v2, all computed from a data folder (catalog.properties and
// content_v2/). The ownership check (getcode.php) always refuses.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public final class PublisherServer {

    public final File dataDir;
    public final File contentDir;
    private HttpServer http;

    public PublisherServer(File dataDir) {
        this.dataDir = dataDir;
        this.contentDir = new File(dataDir, "content_v2");
    }

    /**
     * Starts on a free loopback port.
     */
    public PublisherServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("init.php", exchange -> init());
        route("getbook.php", this::book);
        route("getcode.php", exchange -> null);
        http.createContext("/content_v2/", this::file);
        http.start();
        return this;
    }

    private interface Result {
        JSONObject of(HttpExchange exchange) throws IOException, JSONException;
    }

    private void route(String script, Result result) {
        http.createContext("/app_v2/.release/" + script, exchange -> {
            try {
                reply(exchange, result.of(exchange));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The address of a folder of this server, such as url("content_v2").
     */
    public String url(String folder) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + folder;
    }

    private Properties catalog() throws IOException {
        Properties catalog = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dataDir, "catalog.properties")),
                StandardCharsets.UTF_8)) {
            catalog.load(in);
        }
        return catalog;
    }

    /** The file's stamp (its modification time in seconds) and size. */
    private JSONObject stamped(String path) throws JSONException {
        File file = new File(contentDir, path);
        return new JSONObject().put("file", path).put("stamp", (int) (file.lastModified() / 1000))
                .put("size", (int) file.length());
    }

    private JSONObject init() throws IOException, JSONException {
        Properties catalog = catalog();
        JSONObject groups = new JSONObject();
        JSONArray index = new JSONArray();
        for (String key : catalog.stringPropertyNames()) {
            if (key.startsWith("group.")) {
                groups.put(key.substring(6), catalog.getProperty(key));
            }
        }
        for (String dir : catalog.getProperty("books").split(",")) {
            JSONObject cover = stamped(dir + "/_preview.jpg");
            index.put(new JSONObject().put("dir", dir).put("group", Integer.parseInt(catalog.getProperty(dir + ".group")))
                    .put("title", catalog.getProperty(dir + ".title")).put("stamp", cover.get("stamp"))
                    .put("size", cover.get("size")).put("new", Integer.parseInt(catalog.getProperty(dir + ".new", "0"))));
        }
        return new JSONObject().put("groups", groups).put("index", index)
                .put("impressum", stamped(catalog.getProperty("impressum.file")))
                .put("banner", stamped(catalog.getProperty("banner.file")).put("link", catalog.getProperty("banner.link")));
    }

    /** The book named by "dir" in the request's JSON body, or null when there is none. */
    private JSONObject book(HttpExchange exchange) throws IOException, JSONException {
        String dir;
        try (InputStream in = exchange.getRequestBody()) {
            dir = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("dir");
        }
        Properties catalog = catalog();
        String[] names = new File(contentDir, dir).list();
        if (catalog.getProperty(dir + ".title") == null || names == null) {
            return null;
        }
        Arrays.sort(names);
        JSONObject media = new JSONObject();
        String prefix = dir + ".media.";
        for (String key : catalog.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                media.put(key.substring(prefix.length()), catalog.getProperty(key));
            }
        }
        JSONArray files = new JSONArray();
        JSONArray stamps = new JSONArray();
        JSONArray sizes = new JSONArray();
        for (String name : names) {
            JSONObject file = stamped(dir + "/" + name);
            files.put(name);
            stamps.put(file.get("stamp"));
            sizes.put(file.get("size"));
        }
        return new JSONObject().put("group", catalog.getProperty(dir + ".group")).put("title", catalog.getProperty(dir + ".title"))
                .put("media", media).put("files", files).put("stamps", stamps).put("sizes", sizes);
    }

    /** Wraps a result as the app reads it: success 1 with the result, or success 0 without one. */
    private static void reply(HttpExchange exchange, JSONObject result) throws IOException, JSONException {
        JSONObject body = result == null ? new JSONObject().put("success", 0)
                : new JSONObject().put("success", 1).put("result", result);
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(contentDir, exchange.getRequestURI().getPath().substring("/content_v2/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(contentDir.getCanonicalPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
