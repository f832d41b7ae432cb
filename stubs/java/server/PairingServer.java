/*
 * Stand-in for the pairing server (not available): a small HTTP server for this machine.
 * GET /code gives a browser a new pairing code to show as a QR code; POST /pair?code=..&ip=..&port=..
 * (with quality, audio, flash and version) from the phone keeps that code's phone address, and
 * answers 404 for a code it never gave; GET /browser?code=.. answers the browser with
 * http://ip:port/ once the phone has paired, else 404.
 * Run: java stubs/java/server/PairingServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PairingServer {
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PairingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/code", exchange -> {
            String code = "sma" + Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36) + "sma";
            phones.put(code, "");
            answer(exchange, 200, code);
        });
        server.createContext("/pair", exchange -> {
            Map<String, String> query = query(exchange);
            boolean known = phones.replace(query.getOrDefault("code", ""), "http://" + query.get("ip") + ":" + query.get("port") + "/") != null;
            answer(exchange, known ? 200 : 404, known ? "paired" : "unknown code");
        });
        server.createContext("/browser", exchange -> {
            String address = phones.getOrDefault(query(exchange).getOrDefault("code", ""), "");
            answer(exchange, address.isEmpty() ? 404 : 200, address);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
        new PairingServer(port);
        System.out.println("Pairing server on http://127.0.0.1:" + port + "/");
    }
}
