/*
 * Stand-in for the Google Distance Matrix API (GET /maps/api/distancematrix/json), not the real
 * service: it knows no roads and geocodes nothing. It computes, for every origin and destination
 * it is sent ("|"-separated, each "latitude,longitude"):
 *
 *   distance = the great-circle distance (haversine, earth radius 6,371,008.8 m), in whole metres
 *   duration = that distance driven at a constant 60 km/h, in whole seconds
 *
 * An origin or destination that is not "latitude,longitude" gets element status NOT_FOUND (the
 * stand-in can't look addresses up). A request without key gets REQUEST_DENIED, one without
 * origins or destinations INVALID_REQUEST. The reply has the matrix's JSON shape: status,
 * origin_addresses, destination_addresses, rows[].elements[] with status, distance{value,text}
 * and duration{value,text}.
 *
 * Start for a manual run (port 8093 unless given):
 *   java stubs/servers/src/main/java/be/tallenex/standin/DistanceMatrixStandIn.java 8093
 * and point address.distance.google.url at http://127.0.0.1:8093/maps/api/distancematrix/json
 */
package be.tallenex.standin;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class DistanceMatrixStandIn implements AutoCloseable {

    public static final int DEFAULT_PORT = 8093;
    public static final String PATH = "/maps/api/distancematrix/json";
    public static final double EARTH_RADIUS_M = 6_371_008.8;
    public static final double SPEED_KMH = 60.0;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private DistanceMatrixStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::matrix);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static DistanceMatrixStandIn start(int port) throws IOException {
        return new DistanceMatrixStandIn(port);
    }

    /** The address address.distance.google.url is pointed at. */
    public String matrixUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Great-circle distance in whole metres between two coordinates. */
    public static long distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    /** Seconds to cover the distance at SPEED_KMH. */
    public static long durationSeconds(long meters) {
        return Math.round(meters / (SPEED_KMH / 3.6));
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        DistanceMatrixStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Distance matrix stand-in (not the real service) at " + standIn.matrixUrl());
    }

    private void matrix(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String key = query.get("key");
        String origins = query.get("origins");
        String destinations = query.get("destinations");
        if (key == null || key.isBlank()) {
            send(exchange, "{\"status\":\"REQUEST_DENIED\",\"error_message\":\"The request is missing an API key.\","
                    + "\"origin_addresses\":[],\"destination_addresses\":[],\"rows\":[]}");
            return;
        }
        if (origins == null || origins.isBlank() || destinations == null || destinations.isBlank()) {
            send(exchange, "{\"status\":\"INVALID_REQUEST\",\"origin_addresses\":[],\"destination_addresses\":[],\"rows\":[]}");
            return;
        }

        List<String> from = List.of(origins.split("\\|"));
        List<String> to = List.of(destinations.split("\\|"));
        List<String> rows = new ArrayList<>();
        for (String origin : from) {
            List<String> elements = new ArrayList<>();
            for (String destination : to) {
                double[] a = coordinates(origin);
                double[] b = coordinates(destination);
                if (a == null || b == null) {
                    elements.add("{\"status\":\"NOT_FOUND\"}");
                    continue;
                }
                long meters = distanceMeters(a[0], a[1], b[0], b[1]);
                long seconds = durationSeconds(meters);
                elements.add("{\"status\":\"OK\",\"distance\":{\"value\":" + meters + ",\"text\":\"" + distanceText(meters)
                        + "\"},\"duration\":{\"value\":" + seconds + ",\"text\":\"" + durationText(seconds) + "\"}}");
            }
            rows.add("{\"elements\":[" + String.join(",", elements) + "]}");
        }
        send(exchange, "{\"status\":\"OK\",\"origin_addresses\":" + strings(from) + ",\"destination_addresses\":"
                + strings(to) + ",\"rows\":[" + String.join(",", rows) + "]}");
    }

    /** "lat,lng" within range, or null. */
    private static double[] coordinates(String place) {
        String[] parts = place.trim().split("\\s*,\\s*");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String distanceText(long meters) {
        return meters < 1000 ? meters + " m" : String.format(Locale.ROOT, "%.1f km", meters / 1000.0);
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        String mins = (minutes % 60) + ((minutes % 60) == 1 ? " min" : " mins");
        return hours == 0 ? mins : hours + (hours == 1 ? " hour " : " hours ") + mins;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String strings(List<String> values) {
        return values.stream()
                .map(value -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
