/*
 * The one listener on this machine (127.0.0.1:80) for the servers the app talks to that can't be
 * had here: the store's content server, its login server and the track server. The app's host
 * names reach it through the JVM's hosts file setting (-Djdk.net.hosts.file), never by changing a
 * URL; the app's services always use port 80.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInHost implements AutoCloseable {

    private final HttpServer server;

    /** Starts the stand-ins: books from bookDir, accounts from accountsFile, track data to trackDir. */
    public StandInHost(File bookDir, File accountsFile, File trackDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/sc/", new ContentServer(bookDir));
        server.createContext("/shop/sc/ssl/login.cgi", new LoginServer(accountsFile));
        server.createContext("/track/", new TrackServer(trackDir));
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String text = new String(body(exchange), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
