package de.selvinor.httpmonitor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * GETs the monitored context path through the relay on localhost:CLIENT_PORTNO, reads the body and
 * returns the response code.
 */
public class HttpGetTask implements Callable<Integer> {

    @Override
    public Integer call() throws Exception {
        URL url = new URL("http://localhost:" + HttpUnit.CLIENT_PORTNO + HttpUnit.CONTEXT_PATH);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Accept-Charset", HttpUnit.CHARSET);
        // The body is read fully before the code is fetched. getInputStream throws an IOException
        // on an error status, so the task fails there instead of returning that code.
        try (InputStream inputStream = urlConnection.getInputStream()) {
            inputStream.readAllBytes();
        }
        return urlConnection.getResponseCode();
    }
}
