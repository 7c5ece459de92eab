// Stand-in for the Radio Toolkit API, which can't be had here: GET /playlist?offset=N&limit=N
// answers from a file of one JSON item a line, newest first, read at each request.
// Start: java stubs/RadioToolkitServer.java stubs/playlist.jsonl 8089
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.regex.*;

public final class RadioToolkitServer {

    public static void start(Path playlist, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/playlist", exchange -> {
            final String query = String.valueOf(exchange.getRequestURI().getQuery());
            final List<String> items = Files.readAllLines(playlist);
            items.removeIf(String::isBlank);
            final int offset = Math.min(parameter(query, "offset", 0), items.size());
            final int end = Math.min(items.size(), offset + parameter(query, "limit", items.size()));
            final byte[] body = ("[" + String.join(",", items.subList(offset, end)) + "]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static int parameter(String query, String name, int otherwise) {
        final Matcher matcher = Pattern.compile("\\b" + name + "=(\\d+)").matcher(query);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : otherwise;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
    }
}
