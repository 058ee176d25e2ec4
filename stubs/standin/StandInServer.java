/*
 * Stand-in for the outside servers the player talks to, which cannot be had here: a
 * CinemaShowtimes-style programme feed, the media host for posters and trailers, the media lookup
 * API and the heartbeat endpoint. Plain JDK only. Everything it answers is computed from
 * stubs/programme.json and the request: session times are made relative to today and to now,
 * and media comes from stubs/media/.
 *
 * Run: java stubs/standin/StandInServer.java [port]   (default 8089, on 127.0.0.1)
 *   GET  /feed               the programme as a CinemaShowtimes-JSON feed
 *   GET  /media/NAME         a poster or trailer file
 *   GET  /lookup?title=...   media lookup (needs "Authorization: Bearer KEY")
 *   POST /heartbeat          records a heartbeat; GET /heartbeats lists those received
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    public final HttpServer server;
    public final Path directory;
    public final List<String> heartbeats = new ArrayList<>();

    public StandInServer(int port, Path directory) throws IOException {
        this.directory = directory;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer standIn = new StandInServer(port, Paths.get("stubs"));
        standIn.server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/feed")) {
                send(exchange, 200, "application/json", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && !path.contains("..")) {
                Path file = directory.resolve("media").resolve(path.substring("/media/".length()));
                if (!Files.isRegularFile(file)) {
                    send(exchange, 404, "application/json", "{\"error\":\"no such file\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] data = Files.readAllBytes(file);
                    String type = file.toString().endsWith(".mp4") ? "video/mp4" : "image/png";
                    send(exchange, 200, type, "HEAD".equals(method) ? null : data, data.length);
                }
            } else if (path.equals("/lookup")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
                    send(exchange, 401, "application/json", "{\"error\":\"API key required\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", lookup(query(exchange)).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/heartbeat") && "POST".equals(method)) {
                synchronized (heartbeats) {
                    heartbeats.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
                send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/heartbeats")) {
                synchronized (heartbeats) {
                    send(exchange, 200, "application/json", ("[" + String.join(",", heartbeats) + "]").getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "application/json", "{\"error\":\"unknown path\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException error) {
            send(exchange, 500, "application/json", ("{\"error\":" + quote(String.valueOf(error.getMessage())) + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        send(exchange, status, type, body, body.length);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
        exchange.sendResponseHeaders(status, body == null ? -1 : length);
        if (body != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    // The data file is a small fixed-shape JSON document; its films are read with patterns so the
    // stand-in needs nothing beyond the JDK.
    List<Map<String, String>> films() throws IOException {
        String data = new String(Files.readAllBytes(directory.resolve("programme.json")), StandardCharsets.UTF_8);
        List<Map<String, String>> films = new ArrayList<>();
        Matcher film = Pattern.compile("\\{\\s*\"id\"(.*?)\"sessions\"\\s*:\\s*\\[(.*?)\\]\\s*\\}", Pattern.DOTALL).matcher(data);
        while (film.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher("\"id\"" + film.group(1));
            while (field.find()) fields.put(field.group(1), field.group(2));
            fields.put("sessions", film.group(2));
            films.add(fields);
        }
        return films;
    }

    // Each session is {"day": N, "time": "HH:MM"} (N days from today) or {"inMinutes": M} (from
    // now, rounded to five minutes).
    static List<String> sessionTimes(String sessions) {
        List<String> times = new ArrayList<>();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        Matcher relative = Pattern.compile("\"inMinutes\"\\s*:\\s*(\\d+)").matcher(sessions);
        while (relative.find()) {
            LocalDateTime start = LocalDateTime.now().plusMinutes(Long.parseLong(relative.group(1))).withSecond(0).withNano(0);
            times.add(start.withMinute(start.getMinute() / 5 * 5).format(format));
        }
        Matcher dated = Pattern.compile("\"day\"\\s*:\\s*(\\d+)\\s*,\\s*\"time\"\\s*:\\s*\"(\\d{2}:\\d{2})\"").matcher(sessions);
        while (dated.find()) {
            times.add(LocalDate.now().plusDays(Long.parseLong(dated.group(1))).atTime(LocalTime.parse(dated.group(2))).format(format));
        }
        return times;
    }

    String feed() throws IOException {
        StringBuilder films = new StringBuilder(), sessions = new StringBuilder();
        for (Map<String, String> film : films()) {
            String id = film.get("id");
            StringBuilder media = new StringBuilder("{\"kind\":\"image\",\"role\":\"poster\",\"primary\":true,\"url\":"
                    + quote(baseUrl() + "/media/" + film.get("poster")) + "}");
            if (film.containsKey("trailer")) {
                media.append(",{\"kind\":\"video\",\"role\":\"trailer\",\"url\":").append(quote(baseUrl() + "/media/" + film.get("trailer"))).append('}');
            }
            if (films.length() > 0) films.append(',');
            films.append("{\"film_id\":").append(quote(id)).append(",\"title\":").append(quote(film.get("title")))
                    .append(",\"status\":").append(quote(film.get("status")))
                    .append(",\"description\":").append(quote(film.getOrDefault("description", "")))
                    .append(",\"classifications\":[{\"territory\":\"AU\",\"code\":").append(quote(film.get("classification"))).append("}]")
                    .append(",\"media\":[").append(media).append("]}");
            for (String time : sessionTimes(film.get("sessions"))) {
                if (sessions.length() > 0) sessions.append(',');
                sessions.append("{\"film_id\":").append(quote(id)).append(",\"start_time\":").append(quote(time))
                        .append(",\"advertised_start_time\":").append(quote(time)).append(",\"status\":\"scheduled\"}");
            }
        }
        return "{\"spec\":\"cinemashowtimes-json/1.0\",\"films\":[" + films + "],\"sessions\":[" + sessions + "]}";
    }

    String lookup(Map<String, String> query) throws IOException {
        for (Map<String, String> film : films()) {
            boolean match = film.get("id").equals(query.get("veeziFilmId")) || film.get("title").equalsIgnoreCase(query.getOrDefault("title", ""));
            if (!match) continue;
            if (!film.containsKey("lookupTrailer")) return "{\"found\":false}";
            String id = film.get("id");
            return "{\"found\":true,\"filmId\":" + quote("lookup-" + id) + ",\"title\":" + quote(film.get("title"))
                    + ",\"poster\":{\"id\":" + quote("poster-" + id) + ",\"url\":" + quote(baseUrl() + "/media/" + film.get("poster")) + "}"
                    + ",\"trailer\":{\"id\":" + quote("trailer-" + id) + ",\"url\":" + quote(baseUrl() + "/media/" + film.get("lookupTrailer")) + "}}";
        }
        return "{\"found\":false}";
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
