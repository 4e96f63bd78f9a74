/*
 * Stand-in for the log server that ELog uploads to; the real one can't be had here.
 * Run: java stubs/LogServer.java PORT DIR
 * It accepts POST on /api/log (ELogConfig.apiPath's default) and writes each body, after the x-*
 * headers it came with, to DIR/<x-code>, answering 200. Any other path or method gets 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LogServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> handle(exchange, dir));
        server.start();
        System.out.println("Log server on http://localhost:" + port + "/api/log, storing in " + dir);
    }

    private static void handle(HttpExchange exchange, Path dir) throws IOException {
        String code = exchange.getRequestHeaders().getFirst("x-code");
        int status;
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/api/log")) {
            status = 404;
        } else if (code == null) {
            status = 400;
        } else {
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(exchange.getRequestHeaders());
            headers.forEach((name, values) -> {
                if (name.toLowerCase().startsWith("x-")) {
                    stored.writeBytes((name.toLowerCase() + ": " + String.join(",", values) + "\n").getBytes(StandardCharsets.UTF_8));
                }
            });
            stored.writeBytes("\n".getBytes(StandardCharsets.UTF_8));
            stored.writeBytes(exchange.getRequestBody().readAllBytes());
            Files.write(dir.resolve(code), stored.toByteArray());
            System.out.println("Stored log " + code);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
