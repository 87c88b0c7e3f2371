// Stand-in for the Repro API server, which can't be had here: a small server on the JDK's
// com.sun.net.httpserver, on the loopback address, serving what is in the folder it is given.
//   GET /in_app_messages?token=T             the in-app message list, the file T.json, where "{base}"
//                                            stands for this server's URL; 403 for an empty or unknown token
//   GET /message?token=T&encoded_id=ID       {"success":true,"results":{"message":{"rendered_html":...}}}
//                                            with the file ID.html, or {"success":false} for an unknown id
//   GET /NAME                                the file NAME (the panel images); 404 when there is none
package reproapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReproApiServer {

    private final File dir;
    private final HttpServer server;

    public ReproApiServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to point the app's API setting at. */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        File tokenFile = new File(dir, query.getOrDefault("token", "") + ".json");
        try {
            if (path.equals("/in_app_messages") || path.equals("/message")) {
                if (!query.containsKey("token") || !tokenFile.isFile()) {
                    send(exchange, 403, "{\"error\":\"unknown token\"}".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/in_app_messages")) {
                    send(exchange, 200, read(tokenFile).replace("{base}", getUrl()).getBytes(StandardCharsets.UTF_8));
                } else {
                    File html = new File(dir, query.get("encoded_id") + ".html");
                    JSONObject answer = new JSONObject().put("success", html.isFile());
                    if (html.isFile()) {
                        answer.put("results", new JSONObject().put("message",
                                new JSONObject().put("rendered_html", read(html))));
                    }
                    send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                File file = new File(dir, path.substring(1));
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
