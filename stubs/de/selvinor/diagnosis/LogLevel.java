// Stand-in for the de.selvinor.diagnosis tracing library, which no registry serves: only what
// httpmonitor calls.
package de.selvinor.diagnosis;

public enum LogLevel {
    WARNING, ERROR
}
