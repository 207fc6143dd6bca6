// Stand-in for the app's menu and token API, which can't be reached here: a JDK HttpServer on 127.0.0.1 that
// serves the menu it was given at start (404 when given none) and records each request it receives, token
// registrations with their token, app and platform among them.
package apistub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {
    /** the path and query of each request received, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** menu: alternating names and URLs */
    public ApiServer(String... menu) throws IOException {
        List<Map<String, String>> entries = new ArrayList<>();
        for (int i = 0; i + 1 < menu.length; i += 2) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("name", menu[i]);
            entry.put("url", menu[i + 1]);
            entries.add(entry);
        }
        String menuJson = new Gson().toJson(entries);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/mobile/getErrAppMenu", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            if (entries.isEmpty()) {
                send(exchange, 404, "");
            } else {
                send(exchange, 200, menuJson);
            }
        });
        server.createContext("/api/mobile/registerToken", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            send(exchange, 200, "");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
