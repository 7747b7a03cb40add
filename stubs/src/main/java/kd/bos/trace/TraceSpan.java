// Stand-in for the platform's trace span: keeps its tags and logs itself (at FINE) when closed.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceSpan implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(TraceSpan.class.getName());

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(type + "/" + name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
        }
    }
}
