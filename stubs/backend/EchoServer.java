// Stand-in for the backend that httpmonitor relays to: a small echo server for trying the monitor
// out on this machine.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * GET answers 200 with an XML document built from the request's method, path and query; POST
 * answers 200 with the request body echoed back under the request's Content-Type.
 */
public class EchoServer {

    public static HttpServer start(int portNo) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", portNo), 0);
        httpServer.createContext("/", httpExchange -> {
            byte[] body;
            try (InputStream inputStream = httpExchange.getRequestBody()) {
                body = inputStream.readAllBytes();
            }
            if (httpExchange.getRequestMethod().equals("POST")) {
                String contentType = httpExchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null) {
                    httpExchange.getResponseHeaders().set("Content-Type", contentType);
                }
            } else {
                String query = httpExchange.getRequestURI().getRawQuery();
                body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><echo><method>%s</method><path>%s</path><query>%s</query></echo>",
                        escape(httpExchange.getRequestMethod()), escape(httpExchange.getRequestURI().getRawPath()), query != null ? escape(query) : "")
                        .getBytes(StandardCharsets.UTF_8);
                httpExchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            }
            httpExchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
            try (OutputStream outputStream = httpExchange.getResponseBody()) {
                outputStream.write(body);
            }
        });
        httpServer.start();
        return httpServer;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int portNo = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(portNo);
        System.out.printf("EchoServer listening on localhost:%d%n", portNo);
    }
}
