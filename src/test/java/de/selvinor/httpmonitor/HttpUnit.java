/*
 * JUnit 4 tests for HttpRelais. One test sends a request straight to the echo backend. The others
 * start a relay HttpServer on port 7070 in front of that backend, or in front of a small backend
 * of their own, then check the status and body received through the relay. The echo server is
 * started once for the class and stopped after all tests, while each test gets a fresh
 * three-thread pool from init() that exit() shuts down. The relay tests stop their servers in
 * finally blocks, so port 7070 is free for the next test.
 */
package de.selvinor.httpmonitor;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import backend.EchoServer;

import de.selvinor.diagnosis.AbstractTracer;
import de.selvinor.diagnosis.LogLevel;
import de.selvinor.diagnosis.Traceable;
import de.selvinor.diagnosis.TracerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests against an EchoServer on localhost:8080, started before them; monitorGET and monitorPOST
 * also bind local port 7070.
 */
public class HttpUnit implements Traceable {

    /**
     * In monitorGET, this pool runs both the client task and the relay's exchanges, so one thread
     * is taken by the client and two are left to relay.
     */
    public final static int THREAD_POOL_SIZE = 3;
    public final static String CHARSET = "UTF-8";
    public final static int CLIENT_PORTNO = 7070;
    public final static String SERVER_HOST = "localhost";
    public final static int SERVER_PORTNO = 8080;
    /**
     * The relay passes this path on unchanged, so the backend sees the same path the client asked
     * for.
     */
    public final static String CONTEXT_PATH = "/r/programming/";

    /**
     * Shared by all tests: started once in startEchoServer and stopped after the last test.
     */
    private static HttpServer echoServer;

    /**
     * A fresh pool for each test, created in init() and shut down in exit().
     */
    private ExecutorService executorService;

    @BeforeClass
    public static void startEchoServer() throws IOException {
        echoServer = EchoServer.start(SERVER_PORTNO);
    }

    @AfterClass
    public static void stopEchoServer() {
        echoServer.stop(0);
    }

    @Before
    public void init() {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "init()");

        try {
            this.executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
                private final AtomicInteger threadCounter = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Worker-" + this.threadCounter.getAndIncrement());
                }
            });

        } finally {
            tracer.wayout();
        }
    }

    /**
     * Uses the same two-phase shutdown as App: graceful for up to 5 seconds, then interrupting for
     * up to 5 more, with a warning if threads remain.
     */
    @After
    public void exit() {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "exit()");

        try {
            final long TIMEOUT = 5L;
            this.executorService.shutdown();
            try {
                if (!this.executorService.awaitTermination(TIMEOUT, TimeUnit.SECONDS)) {
                    this.executorService.shutdownNow();
                    if (!this.executorService.awaitTermination(TIMEOUT, TimeUnit.SECONDS)) {
                        tracer.logMessage(LogLevel.WARNING, "Thread pool didn't terminate.", getClass(), "exit()");
                    }
                }
            } catch (InterruptedException ex) {
                tracer.logException(LogLevel.WARNING, ex, getClass(), "exit()");
            }
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Talks to the echo backend directly, without the relay, so a failure here points at the
     * backend rather than at HttpRelais. The status line is formatted for the trace only; HTTP/1.0
     * is fixed text, not the protocol version in use.
     */
    @Test
    public void simpleGET() throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "simpleGET()");

        try {
            URL url = new URL("http://" + SERVER_HOST + ":" + SERVER_PORTNO + CONTEXT_PATH);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("Accept-Charset", CHARSET);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            String statusline = String.format("HTTP/1.0 %d %s", responseCode, urlConnection.getResponseMessage());
            tracer.out().printfIndentln("statusline = %s", statusline);
            Assert.assertTrue(statusline, responseCode == HttpURLConnection.HTTP_OK);

            try (InputStream inputStream = urlConnection.getInputStream()) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName(CHARSET));
                LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader);
                String line;
                while ((line = lineNumberReader.readLine()) != null) {
                    tracer.out().printfIndentln("line = %s", line);
                }
            }

        } finally {
            tracer.wayout();
        }
    }

    /**
     * The client task runs on the same pool that serves the relay, and future.get gives it 5
     * seconds; a slower answer fails the test with TimeoutException.
     */
    @Test
    public void monitorGET() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "monitorGET()");

        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(CLIENT_PORTNO), 0);

            try {
                httpServer.setExecutor(this.executorService);
                HttpContext httpContext = httpServer.createContext(CONTEXT_PATH);
                httpContext.setHandler(new HttpRelais(SERVER_HOST, SERVER_PORTNO));
                httpServer.start();

                Future<Integer> future = this.executorService.submit(new HttpGetTask());
                Integer responseCode = future.get(5L, TimeUnit.SECONDS);
                Assert.assertTrue("Http error.", responseCode == HttpURLConnection.HTTP_OK);
            } finally {
                // stop(10) waits up to 10 seconds for running exchanges before closing the port.
                httpServer.stop(10);
            }
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Thirty clients post at once through a relay with three worker threads, so most exchanges
     * queue. Each response must equal its request byte for byte, which checks that the relay
     * forwards both bodies unchanged and that concurrent exchanges do not get mixed up.
     */
    @Test
    public void monitorPOST() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "monitorPOST()");

        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(CLIENT_PORTNO), 0);
            // The clients have a pool of their own, so the relay keeps all threads of its pool.
            final int N_CLIENTS = 30;
            ExecutorService clientService = Executors.newFixedThreadPool(N_CLIENTS);
            try {
                httpServer.setExecutor(this.executorService);
                HttpContext httpContext = httpServer.createContext(CONTEXT_PATH);
                httpContext.setHandler(new HttpRelais(SERVER_HOST, SERVER_PORTNO));
                httpServer.start();

                StringBuilder items = new StringBuilder();
                for (int i = 0; i < 200; i++) {
                    // Two hundred items make each envelope several kilobytes, so both bodies span
                    // many 256-byte reads in the relay.
                    items.append("<m:Item>Item ").append(i).append("</m:Item>");
                }
                List<Future<byte[]>> futures = new ArrayList<>();
                for (int i = 0; i < N_CLIENTS; i++) {
                    // The id attribute differs for each client, so a response delivered to the
                    // wrong client fails assertArrayEquals.
                    byte[] envelope = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                            + "<m:Order xmlns:m=\"urn:orders\" id=\"" + i + "\">" + items + "</m:Order>"
                            + "</soap:Body></soap:Envelope>").getBytes(CHARSET);
                    futures.add(clientService.submit(() -> {
                        URL url = new URL("http://localhost:" + CLIENT_PORTNO + CONTEXT_PATH);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "text/xml; charset=" + CHARSET);
                        urlConnection.setDoOutput(true);
                        try (OutputStream outputStream = urlConnection.getOutputStream()) {
                            outputStream.write(envelope);
                        }
                        // An assertion failing inside the task throws AssertionError, which
                        // future.get rethrows wrapped in ExecutionException, so the test fails.
                        Assert.assertEquals(HttpURLConnection.HTTP_OK, urlConnection.getResponseCode());
                        try (InputStream inputStream = urlConnection.getInputStream()) {
                            Assert.assertArrayEquals(envelope, inputStream.readAllBytes());
                        }
                        return envelope;
                    }));
                }
                // Each get waits up to 10 seconds from when it starts, so the limits add up across
                // the loop rather than covering all clients together.
                for (Future<byte[]> future : futures) {
                    future.get(10L, TimeUnit.SECONDS);
                }
            } finally {
                // shutdownNow interrupts any clients still running after a failure; stop(0) closes
                // the relay without waiting.
                clientService.shutdownNow();
                httpServer.stop(0);
            }
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Port 0 makes the system pick a free port, which the relay then targets through
     * backend.getAddress().getPort(). The backend has no executor set, so its handler runs on that
     * server's own dispatcher thread.
     */
    @Test
    public void monitorCreated() throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "monitorCreated()");

        try {
            // A backend of its own answers 201 with a body, which the relay must pass on as well.
            byte[] created = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><created id=\"7\"/>".getBytes(CHARSET);
            HttpServer backend = HttpServer.create(new InetSocketAddress(SERVER_HOST, 0), 0);
            backend.createContext("/", httpExchange -> {
                // The backend sends a fixed length; the relay passes the body on chunked, and the
                // client reads it the same way in either case.
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_CREATED, created.length);
                try (OutputStream outputStream = httpExchange.getResponseBody()) {
                    outputStream.write(created);
                }
            });
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(CLIENT_PORTNO), 0);
            try {
                backend.start();
                httpServer.setExecutor(this.executorService);
                httpServer.createContext(CONTEXT_PATH).setHandler(new HttpRelais(SERVER_HOST, backend.getAddress().getPort()));
                httpServer.start();

                URL url = new URL("http://localhost:" + CLIENT_PORTNO + CONTEXT_PATH);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // 201 is below 400, so the relay reads the backend body through getInputStream.
                Assert.assertEquals(HttpURLConnection.HTTP_CREATED, urlConnection.getResponseCode());
                try (InputStream inputStream = urlConnection.getInputStream()) {
                    Assert.assertArrayEquals(created, inputStream.readAllBytes());
                }
            } finally {
                // Stops the relay first, then the backend; both close without waiting.
                httpServer.stop(0);
                backend.stop(0);
            }
        } finally {
            tracer.wayout();
        }
    }

    @Override
    public AbstractTracer getCurrentTracer() {
        return TracerFactory.getInstance().getCurrentPoolTracer();
    }
}
