// Stand-in for the app's backend, which cannot be had: an HTTP server (the JDK's com.sun.net.httpserver) that answers
// every path the app posts to under /app/, stores uploaded files and serves them under /upload/, and keeps its state
// in memory. Seed data: stubserver/seed.json and stubserver/files/ on the class path (stubs/server/data).
// Alone: mvn -q test-compile exec:java (port 18080; another with -Dexec.args=PORT).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.time.Clock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** The backend stand-in: {@code new StubServer(port).start()} and {@code stop()}, with hooks for tests. */
public final class StubServer {
    private static final Pattern FILE_PART = Pattern.compile("[;\\s]name=\"file\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final int port;
    private final Backend backend;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** Bodies a test set for the next request to a path: {@link #answerNext}. */
    private final Map<String, String> nextAnswers = new HashMap<>();
    private HttpServer server;

    public StubServer(int port) {
        this.port = port;
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            backend = new Backend(JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The last SMS code issued to {@code phone} (none is sent; the server logs it), or null. */
    public synchronized String smsCode(String phone) {
        return backend.smsCodes.get(phone);
    }

    /** Publishes a newer app version; its download stays the served {@code /upload/app.apk}. */
    public synchronized void setAppVersion(int versionCode, String versionName, String content, boolean force) {
        JsonObject v = backend.appVersion.deepCopy();
        v.addProperty("version", versionCode);
        v.addProperty("vcode", versionName);
        v.addProperty("content", content);
        v.addProperty("isFlag", force ? 1 : 0);
        backend.appVersion = v;
    }

    /** Sets the server's clock, its "now" for server time, uploads and the days of its statistics (null: the system clock). */
    public synchronized void setClock(Clock clock) {
        backend.clock = clock == null ? Clock.systemDefaultZone() : clock;
    }

    /** The next request to {@code /app/<cmd>} gets {@code body} as it stands (e.g. a failure, or no JSON), for a test. */
    public synchronized void answerNext(String cmd, String body) {
        nextAnswers.put(cmd, body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new StubServer(port).start();
        System.out.println("[stubserver] listening on http://localhost:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("/upload/")) {
                byte[] data = file(path.substring("/upload/".length()));
                if (data == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                String guess = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
                ex.getResponseHeaders().set("Content-Type", guess != null ? guess : "application/octet-stream");
                send(ex, data);
                return;
            }
            Map<String, Object> reply = null;
            if (path.startsWith("/app/")) {
                String cmd = path.substring("/app/".length());
                String answer = takeAnswer(cmd);
                if (answer != null) {
                    send(ex, answer.getBytes(UTF_8));
                    return;
                }
                Map<String, String> p = new HashMap<>();
                form(ex.getRequestURI().getRawQuery(), p);
                if (type == null || !type.startsWith("multipart/")) form(new String(body, UTF_8), p);
                reply = cmd.equals("upFile") ? upload(type, body, base) : call(cmd, p, base);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, gson.toJson(reply).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized Map<String, Object> call(String cmd, Map<String, String> p, String base) {
        try {
            return backend.call(cmd, p, base);
        } catch (RuntimeException e) {
            return Backend.fail("请求有误: " + e);
        }
    }

    private synchronized String takeAnswer(String cmd) {
        return nextAnswers.remove(cmd);
    }

    private static void send(HttpExchange ex, byte[] data) throws IOException {
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(k, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** Stores the multipart part named "file" under the basename of its filename and returns its URL. */
    private synchronized Map<String, Object> upload(String type, byte[] body, String base) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return Backend.fail("没有文件");
        String boundary = type.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, UTF_8);
            Matcher filename = FILENAME.matcher(headers);
            if (FILE_PART.matcher(headers).find() && filename.find()) {
                String name = filename.group(1).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                if (name.isEmpty() || name.startsWith(".")) name = "file" + name;
                backend.files.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
                return Backend.ok("url", base + "/upload/" + name);
            }
            pos = next + 2;
        }
        return Backend.fail("没有文件");
    }

    /** An uploaded file, or one of the seed files. */
    private synchronized byte[] file(String name) throws IOException {
        byte[] data = backend.files.get(name);
        if (data != null || !name.matches("[A-Za-z0-9._-]+")) return data;
        try (InputStream in = StubServer.class.getResourceAsStream("files/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
