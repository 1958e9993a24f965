// Stand-in for the de.selvinor.diagnosis tracing library, which no registry serves: only what
// httpmonitor calls.
package de.selvinor.diagnosis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes method entries, exits, messages and exceptions to one target stream. Each thread has its
 * own context: the stack of entered methods, which gives the indentation, and a line buffer, so
 * every line reaches the target whole and starts with the name of the thread that wrote it.
 */
public abstract class AbstractTracer {

    private final OutputStream target;
    private final ThreadLocal<Context> context = ThreadLocal.withInitial(Context::new);

    protected AbstractTracer(OutputStream target) {
        this.target = target;
    }

    /**
     * A print stream of the calling thread that can indent to the current entry depth.
     */
    public class IndentPrintStream extends PrintStream {

        private IndentPrintStream(OutputStream lineBuffer) {
            super(lineBuffer, false, StandardCharsets.UTF_8);
        }

        public void printIndent(String text) {
            print("  ".repeat(context.get().methods.size()) + text);
        }

        public void printfIndentln(String format, Object... args) {
            printIndent(String.format(format, args) + System.lineSeparator());
        }
    }

    private class Context {
        private final Deque<String> methods = new ArrayDeque<>();
        private final IndentPrintStream out = new IndentPrintStream(new OutputStream() {
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            @Override
            public void write(int b) throws IOException {
                if (this.bytes.size() == 0) {
                    this.bytes.writeBytes(("[" + Thread.currentThread().getName() + "] ").getBytes(StandardCharsets.UTF_8));
                }
                this.bytes.write(b);
                if (b == '\n') {
                    synchronized (target) {
                        this.bytes.writeTo(target);
                    }
                    this.bytes.reset();
                }
            }

            @Override
            public void flush() throws IOException {
                target.flush();
            }
        });
    }

    public IndentPrintStream out() {
        return this.context.get().out;
    }

    /**
     * Starts the calling thread's context afresh, as for a new request on a reused pool thread.
     */
    public void initCurrentTracingContext() {
        this.context.remove();
    }

    public void entry(String returnType, Object objectOrClass, String methodSignature) {
        Class<?> clazz = objectOrClass instanceof Class ? (Class<?>) objectOrClass : objectOrClass.getClass();
        String method = returnType + " " + clazz.getName() + "." + methodSignature.trim();
        out().printfIndentln("ENTRY %s", method);
        this.context.get().methods.push(method);
    }

    public void wayout() {
        String method = this.context.get().methods.poll();
        out().printfIndentln("RETURN %s", method);
    }

    public void logMessage(LogLevel logLevel, String message, Class<?> clazz, String methodSignature) {
        out().printfIndentln("%s %s.%s: %s", logLevel, clazz.getName(), methodSignature, message);
    }

    public void logException(LogLevel logLevel, Throwable throwable, Class<?> clazz, String methodSignature) {
        logMessage(logLevel, String.valueOf(throwable), clazz, methodSignature);
        throwable.printStackTrace(out());
    }
}
