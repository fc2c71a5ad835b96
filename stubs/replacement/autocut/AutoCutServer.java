/*
 * One HTTP context on the loopback address handles every request. A POST to tracks scans
 * tracks.json by regex for flat objects, keeps those whose quoted external_id appears anywhere in
 * the request body, and rewrites relative urls onto this port. Any other request resolves under
 * the served folder and answers 404 if its canonical path leaves that folder. Otherwise it sends
 * the file, or, for a .zip name that matches a folder, that folder zipped in memory in sorted path
 * order.
 */
package replacement.autocut;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the remote AutoCut server (app/autocut/AutoCutService), serving a folder:
 * GET /{path} answers the file at that path (with its Content-Length), or a folder of that name
 * without ".zip" zipped (the engine's audio data, e.g. /audio_data.zip from the folder audio_data);
 * POST /tracks {"ids":[..]} answers {"result":[..]}, the entries of tracks.json (a JSON array of
 * {external_id,title,subtitle,artist,url,image_url,duration}) whose external_id is asked for, a
 * url relative to the folder made absolute on this server.
 * Run: java stubs/replacement/autocut/AutoCutServer.java [port] [folder]
 */
public final class AutoCutServer {

    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern ID = Pattern.compile("\"external_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;

    public AutoCutServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("tracks")) {
            answer(exchange, 200, tracks(read(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        File zipped = new File(folder, path.replaceFirst("\\.zip$", "")).getCanonicalFile();
        if (!file.toPath().startsWith(folder.getCanonicalFile().toPath())) {
            answer(exchange, 404, null);
        } else if (file.isFile()) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (path.endsWith(".zip") && zipped.isDirectory()) {
            answer(exchange, 200, zip(zipped.toPath()));
        } else {
            answer(exchange, 404, null);
        }
    }

    /** The tracks of tracks.json whose ids [request] names, in the order of the file. */
    private String tracks(String request) throws IOException {
        File list = new File(folder, "tracks.json");
        String tracks = list.isFile() ? Files.readString(list.toPath()) : "[]";
        String ids = request.replaceAll("\\s", "");
        List<String> result = new ArrayList<>();
        Matcher track = OBJECT.matcher(tracks);
        while (track.find()) {
            Matcher id = ID.matcher(track.group());
            if (!id.find() || !ids.contains("\"" + id.group(1) + "\"")) continue;
            Matcher url = URL.matcher(track.group());
            String entry = track.group();
            if (url.find() && !url.group(1).matches("^[a-z]+://.*")) {
                String absolute = "http://localhost:" + getPort() + "/" + url.group(1).replaceFirst("^/+", "");
                entry = entry.substring(0, url.start(1)) + absolute + entry.substring(url.end(1));
            }
            result.add(entry);
        }
        return "{\"result\":[" + String.join(",", result) + "]}";
    }

    private static byte[] zip(Path root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(root.getFileName() + "/" + root.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String read(InputStream body) throws IOException {
        try (body) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        File folder = new File(args.length > 1 ? args[1] : "autocut");
        AutoCutServer server = new AutoCutServer(port, folder);
        System.out.println("AutoCut server on http://localhost:" + server.getPort() + "/ serving " + folder);
    }
}
