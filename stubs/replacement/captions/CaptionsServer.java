/*
 * Uploads under /upload are saved as files named by a random id and marked known at once. They are
 * then queued on a single worker thread, which runs ffmpeg and pocketsphinx only when
 * Content-Language is en-US, and stores the JSON answer. /transcribe takes the key from the query
 * string and answers 404 for an id not known, 204 until the worker has stored an answer, then 200
 * with it. The query's api_key and keep_alive, and the upload's path and key, are not read.
 */
package replacement.captions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote captions API (app/captions3/CaptionsApi): PUT {upload}/{file}?key= takes
 * the audio and answers x-transcribe-id; GET {transcribe}?api_key=&key={id}&keep_alive= answers 204
 * while the audio is being transcribed, 404 for an id it does not know, else 200
 * {"text":..,"segments":[{"start":ms,"end":ms,"word":..}]}. English (en-US) audio is transcribed by
 * Debian's pocketsphinx_continuous with its en-us model, after ffmpeg makes it 16 kHz mono WAV. Where
 * pocketsphinx is missing, or for a language it has no model for, it answers no words.
 * Run: java stubs/replacement/captions/CaptionsServer.java [port] [folder]
 */
public final class CaptionsServer {

    private final HttpServer server;
    private final File folder;
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    /** Transcription id to its JSON answer; an id without an answer is still being transcribed. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Boolean> known = new ConcurrentHashMap<>();

    public CaptionsServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/transcribe", this::transcribe);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null);
            return;
        }
        String id = UUID.randomUUID().toString();
        File audio = new File(folder, id + ".m4a");
        try (InputStream body = exchange.getRequestBody()) {
            Files.copy(body, audio.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String language = exchange.getRequestHeaders().getFirst("Content-Language");
        known.put(id, true);
        workers.execute(() -> answers.put(id, transcribe(audio, language)));
        exchange.getResponseHeaders().add("x-transcribe-id", id);
        answer(exchange, 200, null);
    }

    private void transcribe(HttpExchange exchange) throws IOException {
        String id = query(exchange.getRequestURI().getRawQuery()).get("key");
        if (id == null || !known.containsKey(id)) {
            answer(exchange, 404, null);
        } else if (!answers.containsKey(id)) {
            answer(exchange, 204, null);
        } else {
            answer(exchange, 200, answers.get(id));
        }
    }

    /** The words of [audio] with their times, as the API's JSON answer. */
    private String transcribe(File audio, String language) {
        StringBuilder text = new StringBuilder();
        StringBuilder segments = new StringBuilder();
        if ("en-US".equals(language)) {
            try {
                File wav = new File(folder, audio.getName() + ".wav");
                run("ffmpeg", "-loglevel", "error", "-y", "-i", audio.getPath(), "-ar", "16000", "-ac", "1", wav.getPath());
                // With -time yes each word comes on its own line: word start end confidence (seconds).
                for (String line : run("pocketsphinx_continuous", "-infile", wav.getPath(), "-time", "yes", "-logfn", "/dev/null").split("\n")) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length != 4 || !parts[1].matches("[0-9.]+") || parts[0].startsWith("<") || parts[0].startsWith("[")) continue;
                    String word = parts[0].replaceAll("\\(\\d+\\)$", "");
                    long start = Math.round(Double.parseDouble(parts[1]) * 1000);
                    long end = Math.round(Double.parseDouble(parts[2]) * 1000);
                    text.append(text.length() == 0 ? "" : " ").append(word);
                    segments.append(segments.length() == 0 ? "" : ",")
                            .append("{\"start\":").append(start).append(",\"end\":").append(end)
                            .append(",\"word\":\"").append(escape(word)).append("\"}");
                }
            } catch (IOException | InterruptedException | NumberFormatException e) {
                System.err.println("CaptionsServer: no words for " + audio + ": " + e);
            }
        }
        return "{\"text\":\"" + escape(text.toString()) + "\",\"segments\":[" + segments + "]}";
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
        }
        if (process.waitFor() != 0) throw new IOException(command[0] + " exited with " + process.exitValue());
        return out.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new ConcurrentHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File folder = new File(args.length > 1 ? args[1] : "captions-uploads");
        CaptionsServer server = new CaptionsServer(port, folder);
        System.out.println("Captions API on http://localhost:" + server.getPort() + "/upload and /transcribe, files in " + folder);
    }
}
