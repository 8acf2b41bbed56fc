/*
 * Stand-in for the VPN servers' status endpoints, which can't be had here. Serves GET /NAME with
 * one line {"onlines":"N","limite":"M"} taken from the entry NAME of a JSON status file such as
 * stubs/status.json, read anew on each request; an unknown NAME gets 404.
 * Run: java stubs/StatusServer.java PORT FILE
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Status server on 127.0.0.1:" + args[0] + ", counts from " + args[1]);
    }

    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Matcher entry = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\\{([^}]*)\\}")
                    .matcher(Files.readString(file));
            byte[] body = new byte[0];
            if (entry.find()) {
                body = ("{\"onlines\":\"" + field(entry.group(1), "onlines") + "\",\"limite\":\""
                        + field(entry.group(1), "limite") + "\"}\n").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String field(String entry, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(entry);
        return value.find() ? value.group(1) : "";
    }
}
