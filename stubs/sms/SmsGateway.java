/*
 * Stand-in for the outside SMS gateway (not the real service): a small HTTP server that takes the
 * GET requests the program sends to /sms, records each message (number and text), prints it, and
 * answers. GET /messages lists what it has recorded, one "number: text" a line.
 * Run: java stubs/sms/SmsGateway.java [port]   (default 8089)
 */
package sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGateway {

    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SmsGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms", exchange -> {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (params.get("to") == null || params.get("body") == null) {
                answer(exchange, 400, "ERROR: to and body are required");
                return;
            }
            String message = params.get("to") + ": " + params.get("body");
            messages.add(message);
            System.out.println("SMS " + message);
            answer(exchange, 200, "OK: message " + messages.size() + " accepted for " + params.get("to"));
        });
        server.createContext("/messages", exchange -> answer(exchange, 200, String.join("\n", messages)));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + gateway.port());
    }
}
