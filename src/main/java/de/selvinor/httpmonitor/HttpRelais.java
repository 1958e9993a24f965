/*
 * Relays each HTTP exchange to one fixed backend and back, tracing the bodies as XML. handle()
 * copies the request's method, path, query and headers (except Host) onto an HttpURLConnection,
 * sends the body for POST, then copies the backend's status, headers and body to the client. Only
 * GET and POST are relayed; any other method gets no response before the exchange is closed.
 * Request bodies (POST only) and response bodies are read fully into memory and passed through
 * SOAPTracer parse and trace, and then the same bytes are written out. One instance, including its
 * SOAPTracer, serves all worker threads, and handle() logs every failure instead of throwing it to
 * HttpServer.
 */
package de.selvinor.httpmonitor;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.selvinor.diagnosis.AbstractTracer;
import de.selvinor.diagnosis.LogLevel;
import de.selvinor.diagnosis.Traceable;
import de.selvinor.diagnosis.TracerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class HttpRelais implements HttpHandler, Traceable {
    /**
     * The backend target: every request goes here over plain http, whatever host the client
     * addressed.
     */
    private final String serverHost;
    private final int serverPortNo;
    /**
     * Created once and used by every handler thread at the same time.
     */
    private final SOAPTracer soapTracer;

    public HttpRelais(String serverHost, int serverPortNo) {
        this.serverHost = serverHost;
        this.serverPortNo = serverPortNo;
        this.soapTracer = new SOAPTracer();
    }

    /**
     * The method and headers are set before getResponseCode or getOutputStream, because
     * HttpURLConnection connects at that point and rejects later changes. Throwable is caught too,
     * so an Error or RuntimeException is only logged. The finally block closes the exchange in
     * every case; when the failure came before sendResponseHeaders, the client gets no response at
     * all.
     */
    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        // Sets up the tracing context for the current worker thread before the first entry, since
        // each exchange may run on any pool thread.
        tracer.initCurrentTracingContext();
        tracer.entry("void", this, "handle(HttpExchange httpExchange)");

        try {
            RequestParameter requestParameter = new RequestParameter(httpExchange);
            requestParameter.trace();

            try {
                URL url = constructUrl(requestParameter);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(requestParameter.getRequestMethod());
                forwardRequestHeaders(requestParameter.getRequestHeaders(), urlConnection);

                if (requestParameter.getRequestMethod().equalsIgnoreCase("POST")) {
                    urlConnection.setDoOutput(true);
                    forwardRequestBody(httpExchange, urlConnection);
                    // getResponseCode sends the request and waits for the status; an unreachable
                    // backend surfaces here as an IOException.
                    int responseCode = urlConnection.getResponseCode();
                    tracer.out().printfIndentln("responseCode = %d", responseCode);
                    forwardResponseHeader(urlConnection, httpExchange, responseCode);
                    forwardResponseBody(urlConnection, httpExchange, responseCode);
                } else if (requestParameter.getRequestMethod().equalsIgnoreCase("GET")) {
                    int responseCode = urlConnection.getResponseCode();
                    tracer.out().printfIndentln("responseCode = %d", responseCode);
                    forwardResponseHeader(urlConnection, httpExchange, responseCode);
                    forwardResponseBody(urlConnection, httpExchange, responseCode);
                }
            } catch (IOException ex) {
                tracer.logException(LogLevel.ERROR, ex, getClass(), "handle(HttpExchange httpExchange)");
            } catch (Throwable t) {
                tracer.logException(LogLevel.ERROR, t, getClass(), "handle(HttpExchange httpExchange)");
            } finally {
                httpExchange.close();
            }
        } finally {
            tracer.wayout();
        }
    }

    private URL constructUrl(RequestParameter requestParameter) throws MalformedURLException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("URL", this, "constructUrl(RequestParameter requestParameter)");

        try {
            String spec;
            if (requestParameter.getRawPath() != null) {
                spec = "http://" + this.serverHost + ":" + this.serverPortNo + requestParameter.getRawPath();
            } else {
                spec = "http://" + this.serverHost + ":" + this.serverPortNo;
            }
            if (requestParameter.getRawQuery() != null) {
                spec += "?" + requestParameter.getRawQuery();
            }
            tracer.out().printfIndentln("spec = %s", spec);

            return new URL(spec);
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Host is skipped so that HttpURLConnection sets it from the backend URL. Multiple values of
     * one header are joined with a comma and sent as one property, so [a, b] becomes a, b. Header
     * names that HttpURLConnection treats as restricted are ignored by setRequestProperty unless
     * the JVM permits them.
     */
    private void forwardRequestHeaders(Headers requestHeaders, HttpURLConnection urlConnection) {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "forwardRequestHeaders(Headers requestHeaders, HttpURLConnection urlConnection)");

        try {
            for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
                // The comparison is case-sensitive; Headers stores names with a capital first
                // letter and the rest lower-case, so an incoming host header arrives as Host.
                if (!"Host".equals(entry.getKey())) {
                    tracer.out().printIndent(entry.getKey() + ": ");
                    StringBuilder stringBuilder = new StringBuilder();
                    List<String> values = entry.getValue();
                    for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
                        String value = iter.next();
                        tracer.out().print(value);
                        stringBuilder.append(value);
                        if (iter.hasNext()) {
                            tracer.out().print(", ");
                            stringBuilder.append(", ");
                        }
                    }
                    tracer.out().println();
                    urlConnection.setRequestProperty(entry.getKey(), stringBuilder.toString());
                }
            }
        } finally {
            tracer.wayout();
        }
    }

    /**
     * The whole request body is collected in memory before anything is sent, so the backend gets
     * it only after the client has finished sending and SOAPTracer has parsed and traced it. For
     * example, a 600-byte body might arrive as reads of 256, 256 and 88, followed by -1, which
     * ends the loop.
     */
    private void forwardRequestBody(HttpExchange httpExchange, HttpURLConnection urlConnection) throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "forwardRequestBody(HttpExchange httpExchange, HttpURLConnection urlConnection)");

        try {
            final int BUFFER_SIZE = 256;
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream inputStream = httpExchange.getRequestBody()) {
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    int read;
                    do {
                        read = inputStream.read(buffer);
                        tracer.out().printfIndentln("read = %d", read);
                        tracer.out().flush();
                        if (read != -1) {
                            byteArrayOutputStream.write(buffer, 0, read);
                        } else {
                            break;
                        }
                    } while (read != -1);
                    byte[] bytes = byteArrayOutputStream.toByteArray();

                    Document document = this.soapTracer.parse(bytes);
                    this.soapTracer.trace(document);

                    // Closing the stream completes the request body; without a fixed length or
                    // chunked mode, HttpURLConnection buffers the body and sends a Content-Length.
                    try (OutputStream outputStream = urlConnection.getOutputStream()) {
                        outputStream.write(bytes);
                    }
                }
            }
        } finally {
            tracer.wayout();
        }
    }

    /**
     * getHeaderFields reports the status line under a null key, which is skipped. Every other
     * header is copied with all its values, replacing anything already set on the exchange. A
     * length of 0 in sendResponseHeaders makes HttpServer send the body chunked, so its size need
     * not be known yet.
     */
    private void forwardResponseHeader(HttpURLConnection urlConnection, HttpExchange httpExchange, int responseCode) throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "forwardResponseHeader(HttpURLConnection urlConnection, HttpExchange httpExchange, int responseCode)");

        try {
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            Headers responseHeaders = httpExchange.getResponseHeaders();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                if (entry.getKey() != null) {
                    tracer.out().printIndent(entry.getKey() + ": ");
                    responseHeaders.put(entry.getKey(), entry.getValue());
                    List<String> values = entry.getValue();
                    for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
                        String value = iter.next();
                        tracer.out().print(value);
                        if (iter.hasNext()) {
                            tracer.out().print(", ");
                        }
                    }
                    tracer.out().println();
                }
            }

            httpExchange.sendResponseHeaders(responseCode, 0L);
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Must run after forwardResponseHeader, because the exchange accepts body bytes only once the
     * headers are sent. The backend body is read in full and traced the same way as the request,
     * then written and closed, which ends the chunked response.
     */
    private void forwardResponseBody(HttpURLConnection urlConnection, HttpExchange httpExchange, int responseCode) throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "forwardResponseBody(HttpURLConnection urlConnection, HttpExchange httpExchange, int responseCode)");

        try {
            final int BUFFER_SIZE = 256;
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream inputStream = getInputStreamForResponse(urlConnection, responseCode)) {
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    int read;
                    do {
                        read = inputStream.read(buffer);
                        tracer.out().printfIndentln("read = %d", read);
                        tracer.out().flush();
                        if (read != -1) {
                            byteArrayOutputStream.write(buffer, 0, read);
                        } else {
                            break;
                        }
                    } while (read != -1);
                    byte[] bytes = byteArrayOutputStream.toByteArray();

                    Document document = this.soapTracer.parse(bytes);
                    this.soapTracer.trace(document);

                    try (OutputStream outputStream = httpExchange.getResponseBody()) {
                        outputStream.write(bytes);
                    }
                }
            }
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Chooses the stream by status: a 201 is read through getInputStream and a 404 through
     * getErrorStream, since getInputStream throws an IOException for statuses of 400 and up.
     */
    private InputStream getInputStreamForResponse(HttpURLConnection urlConnection, int responseCode) throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("InputStream", this, "getInputStreamForResponse(HttpURLConnection urlConnection, int responseCode)");

        try {
            InputStream inputStream;
            // Statuses from 400 up are read from the error stream, which can be null when the
            // backend sent no body; the read then fails and the client is left without a body.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = urlConnection.getErrorStream();
            } else {
                inputStream = urlConnection.getInputStream();
            }
            return inputStream;
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Returns the factory's current pool tracer; each method here fetches it afresh instead of
     * keeping one.
     */
    @Override
    public AbstractTracer getCurrentTracer() {
        return TracerFactory.getInstance().getCurrentPoolTracer();
    }
}
