package com.cyrono.gomsaver.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the update server (it can't be had here): a small HTTP server on loopback that
 * answers UpdateChecker's request under /auth/ with the XML it parses (a root element holding
 * max_ver, min_ver, app_link, overview_video and event_web_link), built from the values given
 * when it starts. With no values it answers 404, as a server with nothing to give.
 * {@link #url()} is what the system property gomsaver.update.url takes.
 */
public class UpdateServer implements AutoCloseable {

    private final HttpServer server;

    /** @param values element name to text, in order; a null text leaves the element out */
    public UpdateServer(Map<String, String> values) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth/", exchange -> {
            byte[] body = xml(values).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(values.isEmpty() ? 404 : 200, values.isEmpty() ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!values.isEmpty()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The values the start command was given as system properties update.max_ver and the like. */
    public static Map<String, String> fromSystemProperties() {
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : new String[]{"max_ver", "min_ver", "app_link", "overview_video", "event_web_link"}) {
            String value = System.getProperty("update." + name);
            if (value != null) {
                values.put(name, value);
            }
        }
        return values;
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/auth/";
    }

    private static String xml(Map<String, String> values) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                xml.append("  <").append(entry.getKey()).append('>')
                        .append(entry.getValue().replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</").append(entry.getKey()).append(">\n");
            }
        }
        return xml.append("</root>\n").toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
