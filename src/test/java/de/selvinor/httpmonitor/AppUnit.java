/*
 * Tests App end to end through a real socket. The first test writes httpmonitor.properties, starts
 * the echo backend on SERVER_PORTNO and runs App.main on its own thread. It then sends a GET
 * through the relay on CLIENT_PORTNO and checks the echoed path and query. Next it waits for
 * stop.txt to appear and moves its modification time ahead, and it expects App to stop within the
 * join timeout. The second test leaves out the server host and expects the App constructor to
 * throw. Both tests rewrite the shared properties file in the working directory before use.
 */
package de.selvinor.httpmonitor;

import backend.EchoServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs App as its main method joins it, with httpmonitor.properties and stop.txt in the working
 * directory that surefire sets (target/test-run).
 */
public class AppUnit {

    public final static int SERVER_PORTNO = 18080;
    public final static int CLIENT_PORTNO = 17070;

    /**
     * Overwrites the file on each call and joins the lines with the platform separator.
     */
    private static void writeProperties(String... lines) throws IOException {
        try (FileWriter fileWriter = new FileWriter("httpmonitor.properties", StandardCharsets.UTF_8)) {
            fileWriter.write(String.join(System.lineSeparator(), lines));
        }
    }

    @Test
    public void relaysUntilStopFileIsTouched() throws Exception {
        writeProperties("de.selvinor.httpmonitor.serverHost=localhost",
                "de.selvinor.httpmonitor.serverPortNo=" + SERVER_PORTNO,
                "de.selvinor.httpmonitor.clientPortNo=" + CLIENT_PORTNO,
                "de.selvinor.httpmonitor.contextPath=/");
        File stopFile = new File("stop.txt");
        // Removes any stop.txt left over from an earlier run, so the wait below ends only once the
        // file is created again during this run.
        stopFile.delete();
        HttpServer echoServer = EchoServer.start(SERVER_PORTNO);
        // App.main blocks until shutdown, so it runs on its own thread. Checked exceptions are
        // wrapped because a Runnable cannot throw them.
        Thread mainThread = new Thread(() -> {
            try {
                App.main(new String[0]);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        try {
            mainThread.start();
            URL url = new URL("http://localhost:" + CLIENT_PORTNO + "/orders?id=7");
            HttpURLConnection urlConnection = null;
            // Retries while the relay port refuses connections, 100 ms apart. When the refusal at
            // i = 50 comes, about 5 s in, the assertion fails.
            for (int i = 0; urlConnection == null; i++) {
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                } catch (ConnectException ex) {
                    urlConnection = null;
                    Assert.assertTrue("App did not start.", i < 50);
                    Thread.sleep(100L);
                }
            }
            Assert.assertEquals(HttpURLConnection.HTTP_OK, urlConnection.getResponseCode());
            try (InputStream inputStream = urlConnection.getInputStream()) {
                String body = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                // The echo server copies the raw path and query into its XML, so this shows the
                // relay forwarded both unchanged.
                Assert.assertTrue(body, body.contains("<path>/orders</path><query>id=7</query>"));
            }

            while (!stopFile.exists()) {
                Thread.sleep(100L);
            }
            // Setting the time 10 s ahead keeps it clearly different from the creation time, even
            // on file systems with coarse timestamps.
            stopFile.setLastModified(System.currentTimeMillis() + 10_000L);
            // 2.5 s polling, 5 s for the server to stop and up to 10 s for the pool
            mainThread.join(20_000L);
            // join gives up after 20 s even if the thread is still running, so liveness must be
            // checked separately.
            Assert.assertFalse("App did not stop.", mainThread.isAlive());
        } finally {
            // Runs in finally so the backend port is freed even when an assertion fails.
            echoServer.stop(0);
        }
    }

    @Test
    public void missingServerHostIsRejected() throws IOException {
        writeProperties("de.selvinor.httpmonitor.clientPortNo=" + CLIENT_PORTNO, "de.selvinor.httpmonitor.contextPath=/");
        try {
            // Only the constructor runs here, so the missing property must be rejected before main
            // starts anything.
            new App();
            Assert.fail("App started without a server host.");
        } catch (RuntimeException ex) {
            Assert.assertEquals("Missing 'de.selvinor.httpmonitor.serverHost' property.", ex.getMessage());
        }
    }
}
