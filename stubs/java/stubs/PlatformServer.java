/*
 * Stand-in for the outside platform, which can't be had here: takes the form POSTs of the six sync
 * addresses on localhost, prints what it took, and answers JSON encoded as GBK. JDK classes only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", PlatformServer::handle);
        server.start();
        System.out.println("platform stand-in listening on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        System.out.println(exchange.getRequestURI().getPath() + " " + fields);
        String missing = null;
        for (String key : new String[] {"gasuserId", "XCDate"}) {
            String value = fields.get(key);
            if (missing == null && (value == null || value.isEmpty())) {
                missing = key;
            }
        }
        String reply = missing == null
                ? "{\"RetCode\":\"00\",\"Data\":{\"gasuserId\":\"" + quote(fields.get("gasuserId"))
                        + "\",\"fields\":" + fields.size() + "}}"
                : "{\"RetCode\":\"01\",\"RetMsg\":\"" + missing + " 不能为空\"}";
        byte[] body = reply.getBytes(Charset.forName("GBK"));
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=GBK");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
