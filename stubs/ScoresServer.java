// A stand-in for the online scores server that ScoreSubmitter posts to: that server is a game's
// server and is not rebuilt here. It listens on 127.0.0.1 as the emulator's HTTP proxy, takes the
// form POST to rxscadd.php, prints each field it received, and answers as ScoreSubmitter.run() reads
// it: a three-digit code, a space, a message.
// Run: java stubs/ScoresServer.java [port]   (port 8080 by default)

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoresServer {

    private static final String[] REQUIRED = {"gid", "cid", "cpw", "pid", "score", "scp", "rxv"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoresServer::handle);
        server.start();
        System.out.println("scores stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().endsWith("/rxscadd.php")) {
            answer = "404 no such script: " + exchange.getRequestMethod() + " " + exchange.getRequestURI();
        } else {
            System.out.println("score posted to " + exchange.getRequestURI());
            String missing = " " + String.join(" ", REQUIRED) + " ";
            for (String field : body.split("&")) {
                int eq = field.indexOf('=');
                String name = eq < 0 ? field : field.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), StandardCharsets.ISO_8859_1);
                System.out.println("  " + name + " = " + value);
                missing = missing.replace(" " + name + " ", " ");
            }
            answer = missing.trim().isEmpty() ? "200 score received"
                    : "400 missing fields: " + missing.trim();
        }
        System.out.println("  answered: " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
