// Stand-in for the news site: an HTTP server that serves a JSON array of posts as a WordPress feed
// does, page by page ("page", "per_page", 10 a page), with 400 for a page past the end.
// On its own: FeedServer [posts.json] [port].
package feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FeedServer {

    private final JsonArray posts;
    private final HttpServer server;

    public FeedServer(int port, String postsJson) throws IOException {
        posts = JsonParser.parseString(postsJson).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/wp-json/wp/v2/posts", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        // Here per_page=0 gives an empty 200 reply on page 1, where WordPress rejects a per_page
        // under 1 with status 400.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
        JsonArray body = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(page * perPage, posts.size()); i++) {
            body.add(posts.get(i));
        }
        int status = page > 1 && body.size() == 0 ? 400 : 200;
        byte[] bytes = (status == 400 ? "{\"code\":\"rest_post_invalid_page_number\"}" : body.toString()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // Unlike WordPress, no X-WP-Total or X-WP-TotalPages headers are sent.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/posts.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        new FeedServer(port, new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        System.out.println("Serving " + file + " on port " + port);
    }
}
