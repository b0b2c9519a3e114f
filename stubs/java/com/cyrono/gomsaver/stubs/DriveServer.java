package com.cyrono.gomsaver.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Replacement for Google Drive (it can't be had here): a small HTTP server on loopback answering
 * the Drive v3 calls the app makes, for a caller with a bearer token: about (the storage quota: the
 * limit it was started with, none for a negative one as for unlimited storage, the usage summed
 * from the files it holds), files list by parent, name
 * and mime type (the q parameter), create (a folder), and media upload by the resumable protocol
 * (a session, then chunks with Content-Range, 308 with Range until the last). A folder is a
 * directory under the folder it was started with, "root" that folder itself, and each upload a file
 * in its folder's directory. {@link #url()} is what the system property gomsaver.drive.url takes.
 */
public class DriveServer implements AutoCloseable {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern CLAUSE = Pattern.compile("'(.*)' in parents|trashed = (true|false)|(name|mimeType) = '(.*)'");

    private final HttpServer server;
    private final File dir;
    private final long limit;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();

    public DriveServer(File dir, long limit) throws IOException {
        this.dir = dir;
        this.limit = limit;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drive/v3/about", exchange -> answer(exchange, () -> {
            JsonObject quota = new JsonObject();
            if (limit >= 0) {
                quota.addProperty("limit", String.valueOf(limit));
            }
            quota.addProperty("usage", String.valueOf(usage()));
            JsonObject about = new JsonObject();
            about.add("storageQuota", quota);
            return about;
        }));
        server.createContext("/drive/v3/files", exchange -> answer(exchange, () ->
                exchange.getRequestMethod().equals("GET") ? list(query(exchange).get("q")) : create(read(exchange), 0)));
        server.createContext("/upload/drive/v3/files", exchange -> answer(exchange, () -> upload(exchange)));
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** The bytes of the files held, as the quota counts them. */
    public long usage() throws IOException {
        try (Stream<Path> all = Files.walk(dir.toPath())) {
            return all.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        }
    }

    private interface Answer {
        JsonObject get() throws IOException;
    }

    /** Refuses a caller without a bearer token, else sends the answer as JSON (or the status it set). */
    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject body;
        try {
            body = auth == null || !auth.startsWith("Bearer ") || auth.length() == 7 ? error(401, "no credentials") : answer.get();
        } catch (RuntimeException e) {
            body = error(400, String.valueOf(e.getMessage()));
        }
        int status = body.has("status") ? body.remove("status").getAsInt() : 200;
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, status == 308 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 308) {
                out.write(bytes);
            }
        }
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        body.addProperty("status", status);
        return body;
    }

    private JsonObject list(String q) {
        JsonArray found = new JsonArray();
        for (JsonObject file : files.values()) {
            boolean match = true;
            for (String clause : q == null ? new String[0] : q.split(" and ")) {
                Matcher m = CLAUSE.matcher(clause.trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("Invalid Value: " + clause);
                }
                match &= m.group(1) != null ? m.group(1).equals(file.getAsJsonArray("parents").get(0).getAsString())
                        : m.group(2) != null ? m.group(2).equals("false")
                        : m.group(4).equals(file.get(m.group(3)).getAsString());
            }
            if (match) {
                found.add(file);
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        list.add("files", found);
        return list;
    }

    /** Adds the file the metadata describes (in "root" when it names no parent), with its size. */
    private JsonObject create(JsonObject metadata, long size) {
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", "f" + (files.size() + 1));
        file.addProperty("name", metadata.get("name").getAsString());
        file.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream");
        JsonArray parents = new JsonArray();
        parents.add(metadata.has("parents") ? metadata.getAsJsonArray("parents").get(0).getAsString() : "root");
        file.add("parents", parents);
        file.addProperty("size", String.valueOf(size));
        if (!files.containsKey(parents.get(0).getAsString()) && !parents.get(0).getAsString().equals("root")) {
            return error(404, "File not found: " + parents.get(0).getAsString());
        }
        files.put(file.get("id").getAsString(), file);
        if (FOLDER.equals(file.get("mimeType").getAsString())) {
            path(file.get("id").getAsString()).mkdirs();
        }
        return file;
    }

    private File path(String id) {
        if (id.equals("root")) {
            return dir;
        }
        JsonObject file = files.get(id);
        return new File(path(file.getAsJsonArray("parents").get(0).getAsString()), file.get("name").getAsString());
    }

    /**
     * A POST with uploadType=resumable opens a session for the metadata and the announced length
     * (refused beyond the quota) and answers its URL in Location; each PUT to it writes the range its
     * Content-Range names. Until the last byte it answers 308 with the Range held so far, then adds
     * the file.
     */
    private JsonObject upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (exchange.getRequestMethod().equals("POST")) {
            if (!"resumable".equals(query.get("uploadType"))) {
                return error(400, "only resumable uploads");
            }
            long length = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"));
            if (limit >= 0 && usage() + length > limit) {
                return error(403, "The user's Drive storage quota has been exceeded.");
            }
            JsonObject session = new JsonObject();
            session.add("metadata", read(exchange));
            session.addProperty("length", length);
            session.addProperty("received", 0L);
            session.addProperty("part", Files.createTempFile("drive-upload", null).toString());
            String id = "u" + (sessions.size() + 1);
            sessions.put(id, session);
            exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            return new JsonObject();
        }
        JsonObject session = sessions.get(query.get("upload_id"));
        if (session == null) {
            return error(404, "no upload session");
        }
        File part = new File(session.get("part").getAsString());
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(exchange.getRequestHeaders().getFirst("Content-Range"));
        if (range.matches()) {
            try (RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = body(exchange)) {
                out.seek(Long.parseLong(range.group(1)));
                out.write(in.readAllBytes());
            }
            session.addProperty("received", Long.parseLong(range.group(2)) + 1);
        }
        long received = session.get("received").getAsLong();
        if (received < session.get("length").getAsLong()) {
            if (received > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            }
            JsonObject incomplete = new JsonObject();
            incomplete.addProperty("status", 308);
            return incomplete;
        }
        sessions.remove(query.get("upload_id"));
        JsonObject file = create(session.getAsJsonObject("metadata"), received);
        if (file.has("id")) {
            Files.move(part.toPath(), path(file.get("id").getAsString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The request body, unzipped when the client sent it gzip-encoded (as the Google client does). */
    private static InputStream body(HttpExchange exchange) throws IOException {
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        return gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
