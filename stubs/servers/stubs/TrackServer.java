/*
 * Stand-in for the track server. It accepts the app's POST of track lines (form field "data",
 * header x-hd-uid with the user id in hex) and keeps what arrived, appended to
 * <folder>/<user id>.log with the user id in decimal, so a person or a test can read which events
 * arrived. It answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class TrackServer implements HttpHandler {

    private final File folder;

    public TrackServer(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String uid = exchange.getRequestHeaders().getFirst("x-hd-uid");
        String data = StandInHost.form(exchange).get("data");
        if (uid == null || data == null) {
            StandInHost.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        folder.mkdirs();
        File log = new File(folder, Long.parseLong(uid, 16) + ".log");
        synchronized (this) {
            Files.write(log.toPath(), data.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StandInHost.send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }
}
