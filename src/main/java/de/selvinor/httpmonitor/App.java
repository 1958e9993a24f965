/*
 * Runs an HTTP relay until told to stop. The constructor reads httpmonitor.properties from the
 * working directory, builds an HttpRelais aimed at the configured backend host and port, binds an
 * HttpServer to the local client port and creates a fixed worker pool. monitor() registers the
 * relay under the context path, runs the server on that pool and blocks while polling a stop file.
 * Its finally block stops the server, and main then calls exit() to shut the pool down, so the
 * server is stopped before its executor goes away. Every method pairs tracer.entry with
 * tracer.wayout in try/finally, so the trace nesting stays balanced when an exception escapes.
 */
package de.selvinor.httpmonitor;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import de.selvinor.diagnosis.AbstractTracer;
import de.selvinor.diagnosis.LogLevel;
import de.selvinor.diagnosis.Traceable;
import de.selvinor.diagnosis.TracerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class App implements Traceable {

    /**
     * Bound to the client port by the constructor, but it dispatches no exchanges until monitor()
     * sets its executor and calls start().
     */
    private final HttpServer httpServer;
    /**
     * Serves as the HttpServer's executor, so every relayed exchange runs on one of these threads;
     * it is shut down only in exit().
     */
    private final ExecutorService executorService;
    /**
     * HttpServer routes a request to the relay when its path starts with this prefix, so a prefix
     * of /a/ also takes /a/b.
     */
    private final String contextPath;
    /**
     * A single handler instance shared by all worker threads.
     */
    private final HttpRelais httpRelais;

    /**
     * serverHost, clientPortNo and contextPath are required, and a missing one raises
     * RuntimeException; serverPortNo defaults to 8080 and nThreads to 3. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException. Because the checks run in order, a missing
     * contextPath is reported only after the port has been bound and the pool created.
     */
    public App() throws IOException {
        Properties properties = init();
        if (!properties.containsKey("de.selvinor.httpmonitor.serverHost")) {
            throw new RuntimeException("Missing 'de.selvinor.httpmonitor.serverHost' property.");
        }
        String serverHost = properties.getProperty("de.selvinor.httpmonitor.serverHost");
        int serverPortNo = Integer.parseInt(properties.getProperty("de.selvinor.httpmonitor.serverPortNo", "8080"));
        this.httpRelais = new HttpRelais(serverHost, serverPortNo);

        if (!properties.containsKey("de.selvinor.httpmonitor.clientPortNo")) {
            throw new RuntimeException("Missing 'de.selvinor.httpmonitor.clientPortNo' property.");
        }
        int clientPortNo = Integer.parseInt(properties.getProperty("de.selvinor.httpmonitor.clientPortNo"));
        // Backlog 0 lets the system choose its default backlog. The wildcard address listens on
        // all interfaces, and a port already in use fails here with an IOException.
        this.httpServer= HttpServer.create(new InetSocketAddress(clientPortNo), 0);

        int nThreads = Integer.parseInt(properties.getProperty("de.selvinor.httpmonitor.nThreads", "3"));
        this.executorService = Executors.newFixedThreadPool(nThreads, new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // getAndIncrement starts at 0, so the first thread is named Worker-0, the next
                // Worker-1, and so on.
                return new Thread(r, "Worker-" + this.threadCounter.getAndIncrement());
            }
        });

        if (!properties.containsKey("de.selvinor.httpmonitor.contextPath")) {
            throw new RuntimeException("Missing 'de.selvinor.httpmonitor.contextPath' property.");
        }
        this.contextPath = properties.getProperty("de.selvinor.httpmonitor.contextPath");
    }

    /**
     * The file is resolved against the process's working directory, not the classpath. If it is
     * absent, a FileNotFoundException leaves the constructor; Properties.load reads the file as
     * ISO-8859-1.
     */
    private Properties init() throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("Properties", this, "init()");

        try {
            Properties properties = new Properties();
            File propertiesFile = new File("." + File.separator + "httpmonitor.properties");
            try (FileInputStream fileInputStream = new FileInputStream(propertiesFile)) {
                properties.load(fileInputStream);
            }

            return properties;
        } finally {
            tracer.wayout();
        }
    }

    /**
     * Shuts the pool down in two phases: shutdown() lets queued and running tasks finish for up to
     * 5 seconds, then shutdownNow() interrupts the workers and waits another 5 seconds. exit()
     * therefore returns within about 10 seconds and only logs a warning if threads remain. An
     * interrupt while waiting is logged, not rethrown.
     */
    private void exit() {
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

    private void monitor() throws IOException, InterruptedException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "monitor()");

        try {
            // The executor must be set before start(); otherwise HttpServer runs the handlers on
            // its own dispatcher thread.
            this.httpServer.setExecutor(this.executorService);
            HttpContext httpContext = this.httpServer.createContext(this.contextPath);
            httpContext.setHandler(this.httpRelais);

            this.httpServer.start();
            tracer.out().printfIndentln("Server has been started.");
            tracer.out().flush();
            // the server runs until the stop file gets touched
            File stopFile = new File("." + File.separator + "stop.txt");
            // createNewFile leaves an existing file untouched, so the baseline is the file's
            // current timestamp, and touching the file later raises lastModified past it. For
            // example, a baseline of 1000 and a touch at 4000 end the loop at the next 2.5-second
            // check. Deleting the file makes lastModified return 0, and the loop keeps running.
            stopFile.createNewFile();
            long lastModified = stopFile.lastModified();
            long INTERVAL = 2_500L;
            do {
                Thread.sleep(INTERVAL);
                System.out.printf("Monitoring ...%n");
            } while (stopFile.lastModified() <= lastModified);
        } finally {
            final int DELAY = 5;
            // Waits up to 5 seconds for in-flight exchanges before closing, also when monitoring
            // failed; the pool is shut down afterwards in exit().
            this.httpServer.stop(DELAY);
            tracer.wayout();
        }
    }

    @Override
    public AbstractTracer getCurrentTracer() {
        return TracerFactory.getInstance().getCurrentPoolTracer();
    }

    /**
     * Any exception from building or running App is logged at ERROR and swallowed, so main returns
     * normally. The pool tracer is closed in every case, and exit() runs only once construction
     * has succeeded.
     */
    public static void main(String[] args) throws TracerFactory.Exception {
        TracerFactory.getInstance().reset();
        // The trace configuration is optional: without this resource, the factory keeps whatever
        // reset() left.
        InputStream configStream = App.class.getClassLoader().getResourceAsStream("de/selvinor/httpmonitor/trace-config.xml");
        if (configStream != null) {
            TracerFactory.getInstance().readConfiguration(configStream);
        }
        TracerFactory.getInstance().openPoolTracer();
        try {
            AbstractTracer tracer = TracerFactory.getInstance().getCurrentPoolTracer();
            tracer.initCurrentTracingContext();
            tracer.entry("void", App.class, "main(String[] args)");

            try {
                // Sorting the names gives a stable, alphabetical dump of the system properties in
                // the trace.
                List<String> propertyNames = new ArrayList<>(System.getProperties().stringPropertyNames());
                Collections.sort(propertyNames);
                for (String propertyName : propertyNames) {
                    tracer.out().printfIndentln("%s = %s", propertyName, System.getProperties().getProperty(propertyName));
                }

                try {
                    App app = new App();
                    try {
                        app.monitor();
                    } finally {
                        app.exit();
                    }
                } catch (Exception ex) {
                    tracer.logException(LogLevel.ERROR, ex, App.class, "main(String[] args)");
                }
            } finally {
                tracer.wayout();
            }
        } finally {
            TracerFactory.getInstance().closePoolTracer();
        }
    }
}
