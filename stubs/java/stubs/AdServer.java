/*
 * Stand-in for the ad server (adserver.example): answers /result.ad from the inventory in
 * stubs/ads.properties with a creative built from the request, records the reports sent to
 * /report/<ADID>/<action>, and serves each ad's page and the advertised app's apk.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

final class AdServer {

    static final String BASE = "http://adserver.example";

    private AdServer() {
    }

    static void register(HttpServer server) {
        server.createContext("/result.ad", AdServer::ad);
        server.createContext("/report/", AdServer::report);
        server.createContext("/page/", AdServer::page);
        server.createContext("/app/", AdServer::app);
    }

    private static void ad(HttpExchange exchange) throws IOException {
        Stubs.record(exchange);
        Map<String, String> params = Stubs.query(exchange);
        String adId = params.get("ADID");
        Properties inventory = new Properties();
        try (Reader in = new FileReader("stubs/ads.properties")) {
            inventory.load(in);
        }
        String slot = adId == null ? null : inventory.getProperty(adId);
        if (slot == null) {
            Stubs.answer(exchange, "text/plain", "");
            return;
        }
        String[] fields = slot.split(",");
        String width = params.get("SzWid");
        String height = params.get("SzLen");
        StringBuilder creative = new StringBuilder();
        creative.append("document.write(\"<a href='").append(BASE).append("/page/").append(adId)
                .append("'><div style='width:").append(width).append("px;height:").append(height)
                .append("px;background:#1565C0;color:#FFFFFF'>Ad ").append(adId).append(' ')
                .append(width).append('x').append(height).append("</div></a>\");\n");
        creative.append("HIAD.action_url=").append(BASE).append("/page/").append(adId).append("/action;\n");
        creative.append("HIAD.action_report_url=").append(BASE).append("/report/").append(adId)
                .append("/@actionType;\n");
        creative.append("HIAD.app_package_name=").append(fields[0]).append(";\n");
        creative.append("HIAD.ad_can_be_closed=").append(fields[1]).append(";\n");
        if ("ext".equals(fields[2])) {
            creative.append("hiad2ext;\n");
        }
        Stubs.answer(exchange, "text/plain; charset=utf-8", creative.toString());
    }

    private static void report(HttpExchange exchange) throws IOException {
        Stubs.record(exchange);
        Stubs.answer(exchange, "text/plain", "ok");
    }

    private static void page(HttpExchange exchange) throws IOException {
        Stubs.record(exchange);
        String path = exchange.getRequestURI().getPath();
        String html = path.endsWith("/action")
                ? "<html><body>Thank you</body></html>"
                : "<html><body><a href='" + BASE + path + "/action'>More</a> <a href='" + BASE
                        + "/app/advertised.apk'>Download</a></body></html>";
        Stubs.answer(exchange, "text/html; charset=utf-8", html);
    }

    private static void app(HttpExchange exchange) throws IOException {
        Stubs.record(exchange);
        if (!exchange.getRequestURI().getPath().equals("/app/advertised.apk")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Stubs.answer(exchange, "application/vnd.android.package-archive",
                Files.readAllBytes(Paths.get(System.getProperty("stubs.apk"))));
    }
}
