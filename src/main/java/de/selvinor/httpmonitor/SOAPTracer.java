/*
 * Parses SOAP message bytes into a namespace-aware DOM and pretty-prints a DOM Document to the
 * current pool tracer's output between begin and end banner lines. Each instance looks up a DOM
 * Load and Save implementation once and creates one LSOutput and one LSSerializer from it in the
 * constructor. Every later trace call reuses that output and serializer. parse is independent of
 * that state and builds a fresh parser on each call. trace accepts any Document, such as one
 * returned by parse.
 */
package de.selvinor.httpmonitor;

import de.selvinor.diagnosis.AbstractTracer;
import de.selvinor.diagnosis.LogLevel;
import de.selvinor.diagnosis.Traceable;
import de.selvinor.diagnosis.TracerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class SOAPTracer implements Traceable {

    /**
     * Field initializers run before the constructor body, so the registry already exists when the
     * constructor asks it for the LS implementation.
     */
    final private DOMImplementationRegistry domImplRegistry = createDOMImplRegistry();
    final private LSOutput lsOutput;
    final private LSSerializer serializer;

    public SOAPTracer() {
        DOMImplementationLS domImplLS = (DOMImplementationLS) domImplRegistry.getDOMImplementation("LS");
        // A null here stops construction, so lsOutput and serializer are never left null for
        // trace.
        if (domImplLS == null) {
            throw new RuntimeException("No Load and Save DOM implementation found.");
        }
        this.lsOutput = domImplLS.createLSOutput();
        this.serializer = domImplLS.createLSSerializer();
        // Set once, so every later write indents its output.
        this.serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
    }

    /**
     * Turns each listed lookup failure into an unchecked exception, so it can be called from a
     * field initializer; wayout in finally runs on both the return path and the throw path.
     */
    private DOMImplementationRegistry createDOMImplRegistry() {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("DOMImplementationRegistry", this, "createDOMImplRegistry()");

        try {
            return DOMImplementationRegistry.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException | DOMException ex) {
            throw new RuntimeException("Cannot create DOMImplRegistry.");
        } finally {
            tracer.wayout();
        }
    }

    public Document parse(byte[] bytes) throws IOException {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("Document", this, "parse(byte[] bytes)");

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // With namespace awareness on, SOAP envelope prefixes resolve to their namespace URIs
            // in the resulting DOM.
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setNamespaceAware(true);

            DocumentBuilder documentBuilder;
            try {
                // SOAP messages carry no DTD, so rejecting it blocks external entity resolution
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
                return documentBuilder.parse(byteArrayInputStream);
            } catch (ParserConfigurationException | SAXException ex) {
                tracer.logException(LogLevel.ERROR, ex, this.getClass(), "parse(byte[] bytes)");
                throw new IOException("Cannot parse given bytes.", ex);
            }
        } finally {
            tracer.wayout();
        }
    }

    public synchronized void trace(Document document) {
        AbstractTracer tracer = getCurrentTracer();
        tracer.entry("void", this, "trace(Document document)");

        try {
            // The byte stream is re-pointed on every call because the current pool tracer may
            // differ between calls; the shared output and serializer are why calls on one
            // instance are synchronized.
            this.lsOutput.setByteStream(tracer.out());

            tracer.out().printf("--- SOAP BEGIN -----------------------------------------------------------------------------------%n");
            // The serializer writes into lsOutput's byte stream, which is tracer.out(), so the XML
            // lands between the two banner lines.
            serializer.write(document, this.lsOutput);
            tracer.out().printf("--- SOAP END -------------------------------------------------------------------------------------%n");
        } finally {
            tracer.wayout();
        }
    }

    @Override
    public AbstractTracer getCurrentTracer() {
        return TracerFactory.getInstance().getCurrentPoolTracer();
    }
}
