/*
 * Stand-in for the iD Analytics events collection server (https://events.analytics.example/1/events),
 * which can't be had here. JDK only; it listens on 127.0.0.1 and keeps the containers posted to it.
 *
 * Start: java stubs/EventsServer.java PORT [TOKEN]
 *
 * POST /1/events: 401 without "Authorization: Bearer TOKEN" when TOKEN is given, 400 when the body
 * is not a JSON object, else the container is kept, printed on one line on stdout and answered 200.
 * Any other method gets 405.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventsServer {

    private static final String PATH = "/1/events";

    /// Bodies of the containers received, in the order of arrival
    public final List<String> containers = new CopyOnWriteArrayList<>();

    private final String token;
    private final HttpServer server;

    public EventsServer(int port, String token) throws IOException {
        this.token = token;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext(PATH, this::handle);
        this.server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;

        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else if (!isJsonObject(body)) {
            code = 400;
        } else {
            String container = body.replaceAll("[\\r\\n]+", " ");
            containers.add(container);
            System.out.println(container);
            code = 200;
        }

        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    /**
     * Tells whether the text is one JSON object.
     */
    static boolean isJsonObject(String text) {
        String rest = text.strip();
        if (!rest.startsWith("{")) {
            return false;
        }
        try {
            return value(rest, 0) == rest.length();
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Reads one JSON value starting at index i (after white space) and returns the index after it.
     */
    private static int value(String s, int i) {
        i = skip(s, i);
        char c = s.charAt(i);

        if (c == '{' || c == '[') {
            char end = c == '{' ? '}' : ']';
            i = skip(s, i + 1);
            if (s.charAt(i) == end) {
                return i + 1;
            }
            while (true) {
                if (c == '{') {
                    i = skip(s, i);
                    if (s.charAt(i) != '"') {
                        throw new IllegalArgumentException("key expected");
                    }
                    i = skip(s, value(s, i));
                    if (s.charAt(i++) != ':') {
                        throw new IllegalArgumentException("':' expected");
                    }
                }
                i = skip(s, value(s, i));
                char next = s.charAt(i++);
                if (next == end) {
                    return i;
                }
                if (next != ',') {
                    throw new IllegalArgumentException("',' expected");
                }
            }
        }

        if (c == '"') {
            for (i++; s.charAt(i) != '"'; i++) {
                if (s.charAt(i) < ' ') {
                    throw new IllegalArgumentException("control character in string");
                }
                if (s.charAt(i) == '\\') {
                    i++;
                }
            }
            return i + 1;
        }

        for (String literal : new String[]{"true", "false", "null"}) {
            if (s.startsWith(literal, i)) {
                return i + literal.length();
            }
        }

        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        Double.parseDouble(s.substring(start, i)); // throws NumberFormatException, an IllegalArgumentException
        return i;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/EventsServer.java PORT [TOKEN]");
            System.exit(2);
        }
        EventsServer server = new EventsServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.err.println("Events server on http://127.0.0.1:" + server.getPort() + PATH);
    }
}
