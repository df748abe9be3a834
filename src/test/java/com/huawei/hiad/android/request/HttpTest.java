/*
 * Exercises HttpGetRequest and HttpPostRequest against the requests HostSupport records. A GET
 * answers the response or null, a POST answers a code and body pair, and
 * convertInputStreamToString reads a page. Two tests serve their own sockets on the loopback
 * address: a silent one covers a server that never answers, and an echoing one shows what a POST
 * sends.
 */
package com.huawei.hiad.android.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.hiad.core.HostSupport;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class HttpTest extends HostSupport {

    @Test
    public void getAnswersTheResponseOrNullForABadUrl() {
        HttpGetRequest request = new HttpGetRequest(activity);
        assertEquals(200, request.get("http://adserver.example/report/http/get").getStatusLine().getStatusCode());
        assertFalse(received("adserver.example/report/http/get").isEmpty());
        // The space makes the URL invalid, and get answers null instead of throwing.
        assertNull(request.get("http://adserver.example/bad path"));
    }

    @Test
    public void getGivesUpOnAServerThatNeverAnswers() throws Exception {
        // With backlog 1 and no accept, the connection is queued but nothing is ever read or
        // written, so only a timeout inside get can end the call.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Running get on another thread turns a hang into a TimeoutException after 30 seconds
            // instead of a stuck test.
            assertNull(CompletableFuture.supplyAsync(() -> new HttpGetRequest(activity).get(
                    "http://localhost:" + silent.getLocalPort() + "/")).get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    public void getGoesThroughTheWapProxyOnACmwapApn() {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // A mobile network whose extra info is cmwap sends get through the proxy; the proxy
        // properties point at local port 80 for this call only and are cleared in finally, so
        // later requests connect directly.
        shadowOf(mobile).setExtraInfo("cmwap");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "80");
        try {
            new HttpGetRequest(activity).get("http://proxied.example/report/http/wap");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // A request sent through a proxy names the full URL, which is why the recorded request
        // holds the absolute address.
        assertEquals(1, received("http://proxied.example/report/http/wap").size());
    }

    @Test
    public void postAnswersCodeAndBodyOnlyFor200() throws Exception {
        String body = "{\"cell_towers\":[{\"cell_id\":28521,\"location_area_code\":4113,"
                + "\"mobile_country_code\":460,\"mobile_network_code\":0}]}";
        String[] answer = new HttpPostRequest(activity, "https://www.google.com/loc/json")
                .post(body.getBytes(StandardCharsets.UTF_8));
        // RESPONSE_CODE and RESPONSE_BODY index the answer; a 404 keeps the code but leaves the
        // body null, and a null context answers null for the whole call.
        assertEquals("200", answer[HttpPostRequest.RESPONSE_CODE]);
        assertEquals(31.231, new org.json.JSONObject(answer[HttpPostRequest.RESPONSE_BODY])
                .getJSONObject("location").getDouble("latitude"), 0);
        assertArrayEquals(new String[] {"404", null},
                new HttpPostRequest(activity, "http://adserver.example/app/missing.apk").post(null));
        assertNull(new HttpPostRequest(null, "http://adserver.example/result.ad").post(null));
    }

    @Test
    public void convertInputStreamToStringReadsTheBody() throws Exception {
        // The page is read from the URL passed in, not from the one given to the constructor, and
        // it comes back ending in a line break.
        assertEquals("<html><body>Thank you</body></html>\n",
                new HttpPostRequest(activity, "http://adserver.example/").convertInputStreamToString(
                        "http://adserver.example/page/http/action"));

        HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // In HttpServer a length of -1 sends no body, so an empty request echoes an empty
            // response.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        String url = "http://localhost:" + echo.getAddress().getPort() + "/";
        try {
            // Because the server echoes, the expected JSON is what convertInputStreamToString
            // itself sends.
            assertEquals("{\"v\":\"1.1.1\"}\n", new HttpPostRequest(activity, url).convertInputStreamToString(url));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void trackConversionReachesTheTracker() throws Exception {
        new HttpPostRequest().trackConversion("goal", "user", true);
        // true for the first launch shows up as firstlaunch=1.
        assertEquals(1, received("cvt.mydas.mobi/handleConversion?goalId=goal&auid=user&firstlaunch=1").size());
    }
}
