// Stand-in for Google's services (not to be had here): one HTTP server on localhost with the
// sign-in token endpoint and the parts of the Cloud Storage JSON API and Drive API v3 that the
// adapters call, data in memory; beside it, Google's own Bigtable emulator.
package standin;

import com.google.cloud.bigtable.emulator.core.EmulatorController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Started by {@code MAIN=standin.GoogleCloudStandIn stubs/run.sh}: the HTTP server on the port of
 * the system property standin.port (8085) and the Bigtable emulator on standin.bigtable.port
 * (8086), running until stopped.
 */
public final class GoogleCloudStandIn implements AutoCloseable {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final EmulatorController emulator;
    private final StorageStandIn storage = new StorageStandIn(this);
    private final DriveStandIn drive = new DriveStandIn(this);
    // access token -> the service account e-mail it was issued to
    private final Map<String, String> callers = new HashMap<>();
    // resumable upload id -> what to do with the bytes once they are all there
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextId;

    public GoogleCloudStandIn(int port, int bigtablePort) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        emulator = EmulatorController.createBundled();
        emulator.start(bigtablePort);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.port", 8085);
        int bigtablePort = Integer.getInteger("standin.bigtable.port", 8086);
        GoogleCloudStandIn standIn = new GoogleCloudStandIn(port, bigtablePort);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        System.out.println("Storage and Drive stand-in on http://localhost:" + port + ", Bigtable emulator on localhost:" + bigtablePort + " (Ctrl-C stops both)");
        Thread.currentThread().join();
    }

    @Override
    public void close() {
        server.stop(0);
        emulator.stop();
    }

    /** One request as the API handlers see it: method (after any override), path segments, query, body, caller. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final String caller;

        Request(HttpExchange exchange, String caller) throws IOException {
            this.exchange = exchange;
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            this.method = override != null ? override : exchange.getRequestMethod();
            String[] raw = exchange.getRequestURI().getRawPath().substring(1).split("/");
            this.path = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                path[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            // The Google clients gzip what they send.
            this.body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
            this.caller = caller;
        }

        JsonObject json() {
            return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** An answer with an HTTP status: the handlers throw it for the errors the APIs give. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Upload {
        final JsonObject metadata;
        final BiFunction<JsonObject, byte[], JsonObject> create;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Upload(JsonObject metadata, BiFunction<JsonObject, byte[], JsonObject> create) {
            this.metadata = metadata;
            this.create = create;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/token")) {
                    token(exchange);
                } else if (path.startsWith("/upload/") && exchange.getRequestURI().getQuery() != null
                        && exchange.getRequestURI().getQuery().contains("upload_id=")) {
                    uploadContent(new Request(exchange, null));
                } else {
                    // A request without a token (curl, say) is answered too, on behalf of no one.
                    Request request = new Request(exchange, caller(exchange));
                    if (path.startsWith("/storage/v1/") || path.startsWith("/upload/storage/v1/") || path.startsWith("/download/storage/v1/")) {
                        storage.handle(request);
                    } else if (path.startsWith("/drive/v3/") || path.startsWith("/upload/drive/v3/") || path.startsWith("/download/drive/v3/")) {
                        drive.handle(request);
                    } else {
                        throw new ApiError(404, "Not found: " + path);
                    }
                }
            } catch (RuntimeException e) {
                ApiError apiError = e instanceof ApiError ? (ApiError) e : new ApiError(500, String.valueOf(e));
                if (apiError.code == 500) {
                    e.printStackTrace();
                }
                // The error body carries only code and message; Google's JSON APIs also send an
                // errors array with domain and reason, so clients reading those fields find
                // nothing here.
                JsonObject error = new JsonObject();
                error.addProperty("code", apiError.code);
                error.addProperty("message", apiError.getMessage());
                JsonObject answer = new JsonObject();
                answer.add("error", error);
                send(exchange, apiError.code, answer);
            }
        }
    }

    // The sign-in stand-in: the JWT assertion's issuer (not verified) becomes the token's caller.
    private void token(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String assertion = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("assertion=")) {
                assertion = URLDecoder.decode(pair.substring("assertion=".length()), StandardCharsets.UTF_8);
            }
        }
        String issuer = assertion == null ? null : jwtIssuer(assertion);
        if (issuer == null) {
            throw new ApiError(400, "invalid_grant");
        }
        String token = "standin-token-" + id();
        // Tokens are kept until the process ends, so the expires_in of 3600 is never enforced,
        // whereas Google's access tokens stop working after that hour.
        callers.put(token, issuer);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        send(exchange, 200, answer);
    }

    private static String jwtIssuer(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        JsonElement iss = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                .getAsJsonObject().get("iss");
        return iss == null ? null : iss.getAsString();
    }

    private String caller(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        // Google checks the signature and expiry of a self-signed JWT, while here only its iss
        // claim is read. An unknown token without a dot leaves the request with no caller instead
        // of the 401 Google answers.
        String token = authorization.substring("Bearer ".length());
        // A token of ours, or a self-signed JWT the client made itself.
        return callers.containsKey(token) ? callers.get(token) : token.contains(".") ? jwtIssuer(token) : null;
    }

    String id() {
        // One counter serves tokens, upload sessions and object generations alike, so generations
        // are small consecutive numbers shared across buckets, unlike Cloud Storage's
        // timestamp-based generations.
        return Integer.toString(++nextId);
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /**
     * Takes the bytes of an upload and hands them with their metadata to create: a multipart/related
     * body (metadata, then media) at once; uploadType=resumable answers a session address that takes
     * the bytes later, whole or in chunks.
     */
    void upload(Request request, BiFunction<JsonObject, byte[], JsonObject> create) throws IOException {
        if ("resumable".equals(request.query.get("uploadType"))) {
            String uploadId = id();
            // A session is held until its last chunk arrives and never lapses, whereas Google's
            // resumable sessions expire after a week.
            uploads.put(uploadId, new Upload(request.json(), create));
            request.exchange.getResponseHeaders().add("Location", "http://" + request.header("Host")
                    + request.exchange.getRequestURI().getRawPath() + "?uploadType=resumable&upload_id=" + uploadId);
            send(request.exchange, 200, new JsonObject());
        } else {
            // ISO-8859-1 maps each byte to one char, so the media bytes come back unchanged.
            String contentType = request.header("Content-Type");
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
            String[] parts = new String(request.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
            String metadata = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4);
            String media = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
            JsonObject json = JsonParser.parseString(new String(metadata.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getAsJsonObject();
            send(request.exchange, 200, create.apply(json, media.substring(0, media.length() - 2).getBytes(StandardCharsets.ISO_8859_1)));
        }
    }

    // The bytes of a resumable upload; a chunk whose Content-Range ends in "/*" is not the last.
    private void uploadContent(Request request) throws IOException {
        String uploadId = request.query.get("upload_id");
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new ApiError(404, "No upload session " + uploadId);
        }
        // Chunks are appended in arrival order without checking their Content-Range offsets
        // against the bytes already held, which Google's resumable uploads do check.
        upload.received.write(request.body);
        String range = request.header("Content-Range");
        if (range != null && range.endsWith("/*")) {
            if (upload.received.size() > 0) {
                request.exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.received.size() - 1));
            }
            request.exchange.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        send(request.exchange, 200, upload.create.apply(upload.metadata, upload.received.toByteArray()));
    }

    static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        send(exchange, code, GSON.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void noContent(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(204, -1);
    }
}
