/*
 * Serves a folder's .gif files over a local HTTP server in the shape of the sticker search and
 * image endpoints, but orders results by file name rather than by relevance as the public search
 * does.
 */
package stickers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the remote GIF sticker catalogue (app.giphy.GiphyApi): serves the GIFs of a folder.
 * GET /v1/stickers/search?q=&offset=&limit= finds the files whose name holds the query (an empty
 * query finds all), sorted by name, one page of them with its pagination; GET /gifs/NAME sends a
 * file. The API key and rating are not checked. Start: java -cp target/classes
 * stickers.StickerServer PORT FOLDER (PORT 0 takes a free port).
 */
public final class StickerServer implements AutoCloseable {

    private final HttpServer server;
    private final File folder;

    public StickerServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/stickers/search", this::search);
        server.createContext("/gifs/", this::gif);
        server.start();
    }

    /** The address the program's giphyBaseUrl setting takes. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".gif") && name.toLowerCase(Locale.ROOT).contains(q));
        List<File> found = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        found.sort((a, b) -> stem(a).compareTo(stem(b)));
        List<File> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = 0; i < page.size(); i++) {
            String name = page.get(i).getName();
            String id = stem(page.get(i));
            String url = baseUrl() + "gifs/" + name;
            if (i > 0) json.append(',');
            // Each result carries only an id, a title and two image urls that both point at the
            // same file, while the public sticker search also returns a meta object and more
            // fields, such as image width and height.
            json.append("{\"id\":\"").append(id).append("\",\"title\":\"").append(id)
                .append("\",\"images\":{\"fixed_height_small\":{\"url\":\"").append(url)
                .append("\"},\"original\":{\"url\":\"").append(url).append("\"}}}");
        }
        json.append("],\"pagination\":{\"offset\":").append(offset).append(",\"total_count\":")
            .append(found.size()).append(",\"count\":").append(page.size()).append("}}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void gif(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/gifs/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
        }
    }

    private static String stem(File gif) {
        return gif.getName().substring(0, gif.getName().length() - 4);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StickerServer server = new StickerServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Sticker catalogue at " + server.baseUrl() + " serving " + args[1]);
    }
}
