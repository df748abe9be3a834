/*
 * Stand-in for the conversion tracker (cvt.mydas.mobi): records GET /handleConversion with its
 * goalId, auid and firstlaunch, and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class ConversionTracker {

    private ConversionTracker() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        Stubs.record(exchange);
        Stubs.answer(exchange, "text/plain", "ok");
    }
}
