/*
 * Small working replacement of the two geolocation services (https, port 443): reverse
 * geocoding at GET /maps/geo?q=lat,lng answers the nearest place of stubs/places.csv, and
 * POST /loc/json locates the first known tower of stubs/towers.csv among the cell_towers sent,
 * with the place nearest to it. Nothing near, or no known tower, answers no place.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GeoServer {

    private static final double NEAR_KM = 50;

    private GeoServer() {
    }

    static void register(HttpServer server) {
        server.createContext("/maps/geo", GeoServer::reverseGeocode);
        server.createContext("/loc/json", GeoServer::locateTowers);
    }

    private static void reverseGeocode(HttpExchange exchange) throws IOException {
        Stubs.record(exchange);
        String[] latLng = Stubs.query(exchange).getOrDefault("q", "").split(",");
        try {
            String[] place = latLng.length == 2
                    ? nearestPlace(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])) : null;
            JSONObject answer = new JSONObject();
            if (place == null) {
                answer.put("Status", new JSONObject().put("code", 602));
            } else {
                JSONObject area = new JSONObject().put("AdministrativeAreaName", place[3])
                        .put("Locality", new JSONObject().put("LocalityName", place[4]));
                JSONObject country = new JSONObject().put("CountryName", place[2])
                        .put("AdministrativeArea", area);
                JSONObject placemark = new JSONObject().put("address", place[5] + " " + place[6])
                        .put("AddressDetails", new JSONObject().put("Country", country));
                answer.put("Placemark", new JSONArray().put(placemark));
            }
            Stubs.answer(exchange, "application/json; charset=utf-8", answer.toString());
        } catch (JSONException | NumberFormatException e) {
            Stubs.answer(exchange, "application/json", "{}");
        }
    }

    private static void locateTowers(HttpExchange exchange) throws IOException {
        Stubs.record(exchange);
        String body = Stubs.body(exchange);
        JSONObject answer = new JSONObject();
        try {
            JSONArray cells = new JSONObject(body).getJSONArray("cell_towers");
            String[] tower = null;
            for (int i = 0; i < cells.length() && tower == null; i++) {
                JSONObject cell = cells.getJSONObject(i);
                tower = find("stubs/towers.csv", cell.getInt("mobile_country_code") + ","
                        + cell.getInt("mobile_network_code") + "," + cell.getInt("location_area_code")
                        + "," + cell.getInt("cell_id") + ",");
            }
            if (tower != null) {
                double lat = Double.parseDouble(tower[4]);
                double lng = Double.parseDouble(tower[5]);
                JSONObject location = new JSONObject().put("latitude", lat).put("longitude", lng);
                String[] place = nearestPlace(lat, lng);
                if (place != null) {
                    location.put("address", new JSONObject().put("country", place[2])
                            .put("region", place[3]).put("city", place[4]).put("street", place[5])
                            .put("street_number", place[6]));
                }
                answer.put("location", location);
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        Stubs.answer(exchange, "application/json; charset=utf-8", answer.toString());
    }

    private static String[] nearestPlace(double lat, double lng) throws IOException {
        String[] nearest = null;
        double best = NEAR_KM;
        for (String[] place : rows("stubs/places.csv")) {
            double dLat = Math.toRadians(Double.parseDouble(place[0]) - lat);
            double dLng = Math.toRadians(Double.parseDouble(place[1]) - lng) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (km < best) {
                best = km;
                nearest = place;
            }
        }
        return nearest;
    }

    private static String[] find(String file, String prefix) throws IOException {
        for (String[] row : rows(file)) {
            if (String.join(",", row).startsWith(prefix)) {
                return row;
            }
        }
        return null;
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split(","));
            }
        }
        return rows;
    }
}
