/*
 * Stats server stand-in: takes the form that StatManager posts to /send_stat, decodes it and
 * prints its fields. The hosts file stubs/hosts points stats.example at this machine.
 */
package stubs.stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class StatsServer {

    private final HttpServer server;
    private final BlockingQueue<Map<String, String>> forms = new LinkedBlockingQueue<>();

    private StatsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/send_stat", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                Map<String, String> form = decode(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                form.forEach((name, value) -> System.out.println("stats: " + name + " = " + value));
                forms.add(form);
                exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Listens on 127.0.0.1, on the port of http://stats.example/. */
    public static StatsServer start() throws IOException {
        return new StatsServer(80);
    }

    static Map<String, String> decode(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The forms received so far, oldest first. */
    public BlockingQueue<Map<String, String>> forms() {
        return forms;
    }

    public void stop() {
        server.stop(0);
    }
}
