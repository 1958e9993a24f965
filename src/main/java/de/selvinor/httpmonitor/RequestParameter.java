/*
 * Captures an HttpExchange's request method, URI, raw path, raw query and header object once, in
 * the constructor, so they can be read through getters and written to the current pool tracer.
 */
package de.selvinor.httpmonitor;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import de.selvinor.diagnosis.AbstractTracer;
import de.selvinor.diagnosis.Traceable;
import de.selvinor.diagnosis.TracerFactory;

import java.net.URI;

public class RequestParameter implements Traceable {

    final private String requestMethod;
    final private URI requestURI;
    final private String rawPath;
    final private String rawQuery;
    final private Headers requestHeaders;

    public RequestParameter(HttpExchange httpExchange) {
        this.requestMethod = httpExchange.getRequestMethod();
        this.requestURI = httpExchange.getRequestURI();
        // The raw forms keep percent-escapes undecoded, and getRawQuery yields null when the URI
        // has no query; for example, "/a/b" gives rawPath "/a/b" and rawQuery null.
        this.rawPath = this.requestURI.getRawPath();
        this.rawQuery = this.requestURI.getRawQuery();
        this.requestHeaders = httpExchange.getRequestHeaders();
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public URI getRequestURI() {
        return this.requestURI;
    }

    public String getRawPath() {
        return this.rawPath;
    }

    public String getRawQuery() {
        return rawQuery;
    }    

    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Prints the four request fields but not the headers, between entry and a wayout in finally,
     * so the tracer's nesting stays balanced even if printing throws.
     */
    void trace() {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "trace()");

        try {
            tracer.out().printfIndentln("requestMethod = %s", this.requestMethod);
            tracer.out().printfIndentln("requestURI = %s", this.requestURI);
            tracer.out().printfIndentln("rawPath = %s", this.rawPath);
            tracer.out().printfIndentln("rawQuery = %s", this.rawQuery);
        } finally {
            tracer.wayout();
        }
    }

    @Override
    public AbstractTracer getCurrentTracer() {
        return TracerFactory.getInstance().getCurrentPoolTracer();
    }
}
