/*
 * STAND-IN for the game's scores server, which cannot be had. It stores the scores that
 * ScoreSubmitForm sends (submitscore1.asp) and answers GlobalScorecard (globalhighscore1.asp) with
 * the stored rows of that game, best first, each "rank name score", joined by "~~".
 * The game keeps its own address; its HTTP is pointed here with http.proxyHost/http.proxyPort.
 * Run: java stubs/scores/ScoresServer.java PORT
 */
package scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoresServer {

    private final List<Map<String, String>> scores = new ArrayList<>();
    private final HttpServer server;

    public ScoresServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/submitscore1.asp", exchange -> {
            Map<String, String> query = query(exchange);
            synchronized (scores) {
                scores.add(query);
            }
            answer(exchange, "ok");
        });
        server.createContext("/backend/globalhighscore1.asp", exchange -> {
            String game = query(exchange).get("game");
            List<Map<String, String>> rows = new ArrayList<>();
            synchronized (scores) {
                for (Map<String, String> row : scores) {
                    if (row.get("game").equals(game)) {
                        rows.add(row);
                    }
                }
            }
            rows.sort((a, b) -> Integer.parseInt(b.get("score")) - Integer.parseInt(a.get("score")));
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                body.append(i == 0 ? "" : "~~").append(i + 1).append(' ')
                        .append(rows.get(i).get("name")).append(' ').append(rows.get(i).get("score"));
            }
            answer(exchange, body.toString());
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("scores server stand-in on 127.0.0.1:" + new ScoresServer(Integer.parseInt(args[0])).port());
    }
}
