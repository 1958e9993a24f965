// Stand-in for the de.selvinor.diagnosis tracing library, which no registry serves: only what
// httpmonitor calls.
package de.selvinor.diagnosis;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Hands out the pool tracer: after openPoolTracer it writes to standard output, or to the file
 * that the setting de.selvinor.diagnosis.traceFile names; before openPoolTracer and after
 * closePoolTracer the tracer handed out writes nothing.
 */
public class TracerFactory {

    public static class Exception extends java.lang.Exception {

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final TracerFactory INSTANCE = new TracerFactory();

    private final AbstractTracer nullTracer = new AbstractTracer(OutputStream.nullOutputStream()) {};
    private volatile AbstractTracer poolTracer;
    private OutputStream traceStream;
    private String traceFile;

    public static TracerFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        this.traceFile = null;
    }

    public synchronized void readConfiguration(InputStream inputStream) throws Exception {
        Properties properties = new Properties();
        try {
            properties.loadFromXML(inputStream);
        } catch (IOException ex) {
            throw new Exception("Cannot read the trace configuration.", ex);
        }
        this.traceFile = properties.getProperty("de.selvinor.diagnosis.traceFile", this.traceFile);
    }

    public synchronized void openPoolTracer() throws Exception {
        try {
            this.traceStream = this.traceFile != null ? new FileOutputStream(this.traceFile) : System.out;
        } catch (IOException ex) {
            throw new Exception("Cannot open the trace file " + this.traceFile + ".", ex);
        }
        this.poolTracer = new AbstractTracer(this.traceStream) {};
    }

    public AbstractTracer getCurrentPoolTracer() {
        AbstractTracer tracer = this.poolTracer;
        return tracer != null ? tracer : this.nullTracer;
    }

    public synchronized void closePoolTracer() {
        this.poolTracer = null;
        try {
            this.traceStream.flush();
            if (this.traceStream != System.out) {
                this.traceStream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
