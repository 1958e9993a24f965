// Stand-in for the de.selvinor.diagnosis tracing library, which no registry serves: only what
// httpmonitor calls.
package de.selvinor.diagnosis;

/**
 * Implemented by classes that trace through the tracer of the current pool.
 */
public interface Traceable {

    AbstractTracer getCurrentTracer();
}
