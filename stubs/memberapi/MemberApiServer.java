package memberapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the member API the app talks to: the MemberWS module actions and the REST
 * endpoints of ApiConfig, on 127.0.0.1, with state in memory and the catalogue from catalogue.json.
 * OTPs and reset codes go to the log and {@link #lastOtp(String)} instead of SMS or mail.
 */
public final class MemberApiServer {

    static final String DEFAULT_CATALOGUE = "stubs/memberapi/catalogue.json";

    final Store store;
    private final HttpServer http;
    private final Modules modules;
    private final Rest rest;

    private MemberApiServer(int port, String catalogue) throws IOException {
        store = new Store(catalogue);
        modules = new Modules(store);
        rest = new Rest(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on port (0 = any free port) with the catalogue at its default path. */
    public static MemberApiServer start(int port) throws IOException {
        return start(port, DEFAULT_CATALOGUE);
    }

    public static MemberApiServer start(int port, String cataloguePath) throws IOException {
        MemberApiServer server = new MemberApiServer(port, cataloguePath);
        log("listening on " + server.baseUrl() + " (catalogue " + cataloguePath + ")");
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        log("stopped");
    }

    /** The last code (OTP, reset PIN or reset password) sent to a mobile number, e-mail or login id. */
    public String lastOtp(String id) {
        synchronized (store) {
            return store.lastCodes.get(id);
        }
    }

    /** For tests: ages the stand-in's OTP records by seconds, as if that much time had passed. */
    public void passTime(int seconds) {
        synchronized (store) {
            for (Store.Otp o : store.otps.values()) {
                if (o.expires != null) o.expires = o.expires.minusSeconds(seconds);
                o.sent.replaceAll(t -> t.minusSeconds(seconds));
            }
        }
    }

    /** The feedback messages a member (by mobile number, e-mail or login id) has sent, oldest first. */
    public List<String> feedback(String id) {
        synchronized (store) {
            return new ArrayList<>(store.member(id).feedbackText);
        }
    }

    /** The face images (front, left, right) a member has on file, null when none. */
    public byte[][] faces(String id) {
        synchronized (store) {
            return store.member(id).faces;
        }
    }

    /** Usage: MemberApiServer [port] [catalogue.json]; prints the base URL to set as lms.api.base. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MemberApiServer server = start(port, args.length > 1 ? args[1] : DEFAULT_CATALOGUE);
        System.out.println(server.baseUrl());
    }

    static void log(String line) {
        System.out.println("[memberapi] " + line);
        System.out.flush();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (store) {
                if (path.startsWith("/MemberWS/") && "POST".equals(ex.getRequestMethod())) {
                    String action = path.substring("/MemberWS/".length());
                    String[] f = new String(body, StandardCharsets.UTF_8).split("\\|", -1);
                    Reply r = modules.handle(action, f);
                    log("MemberWS " + action + " (" + f[0] + ") -> " + r.code);
                    reply = r.json();
                } else {
                    Rest.Answer a = rest.handle(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                            ex.getRequestHeaders().getFirst("Content-Type"), body);
                    status = a.status;
                    reply = a.body;
                    log(ex.getRequestMethod() + " " + path + " -> " + status);
                }
            }
        } catch (RuntimeException e) {
            log("error on " + path + ": " + e);
            status = 500;
            reply = "{\"responseCode\":\"99\",\"responseMessage\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A module reply: result code, value rows (fields joined by "`") and group values. */
    static final class Reply {
        final int code;
        final List<String> values = new ArrayList<>();
        List<String> groups;

        Reply(int code, String... rows) {
            this.code = code;
            values.addAll(Arrays.asList(rows));
        }

        static Reply ok(String... rows) {
            return new Reply(0, rows);
        }

        static Reply err(int code, String... rows) {
            return new Reply(code, rows);
        }

        static String row(Object... fields) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < fields.length; i++) b.append(i > 0 ? "`" : "").append(fields[i] == null ? "" : fields[i]);
            return b.toString();
        }

        String json() {
            JsonObject o = new JsonObject();
            o.addProperty("resultCode", code);
            o.add("values", new Gson().toJsonTree(values));
            if (groups != null) o.add("groupValues", new Gson().toJsonTree(groups));
            return o.toString();
        }
    }
}
