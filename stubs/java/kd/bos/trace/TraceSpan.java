// Stand-in for the host platform: a tracing span, timed and logged at debug level.
package kd.bos.trace;

import org.slf4j.LoggerFactory;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.nanoTime();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        LoggerFactory.getLogger(TraceSpan.class).debug("{} took {} us", name, (System.nanoTime() - start) / 1000);
    }
}
