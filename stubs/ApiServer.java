/*
 * Stand-in for the videos back end's api.php, which can't be had here: it keeps uploaded links
 * in memory and answers upload_video.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApiServer {

    private static final Set<String> videos = new HashSet<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api.php", ApiServer::handle);
        server.start();
        System.out.println("ApiServer listening on port " + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }

        String link = parameters.get("videosUrl");
        String error = null;
        if (!"upload_video".equals(parameters.get("action")) || link == null) {
            error = "invalid_request";
        } else if (!link.matches("https?://[^/\\s]+\\S*")) {
            error = "invalid_url";
        } else if (!videos.add(link)) {
            error = "already_added";
        }

        byte[] answer = (error == null ? "{\"success\":true}" : "{\"success\":false,\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
