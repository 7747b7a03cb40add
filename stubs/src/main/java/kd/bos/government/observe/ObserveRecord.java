// Stand-in for the platform's observation record: times one call and logs it when slow or large.
package kd.bos.government.observe;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Measures wall time from construction to the first close, and later closes do nothing; a record
 * past either positive threshold logs at WARNING, otherwise at FINE.
 */
public class ObserveRecord implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(ObserveRecord.class.getName());

    private final String metric;
    private final Map<String, String> labels;
    private final long start = System.currentTimeMillis();
    private long costThreshold;
    private long dataCountThreshold;
    private long dataCount;
    private boolean closed;

    ObserveRecord(String domain, String module, String metricName, Map<String, String> labels) {
        this.metric = domain + "/" + module + "/" + metricName;
        this.labels = labels;
    }

    public void setCostThreshold(long millis) {
        this.costThreshold = millis;
    }

    public void setDataCountThreshold(long count) {
        this.dataCountThreshold = count;
    }

    public void setDataCount(long count) {
        this.dataCount = count;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        long cost = System.currentTimeMillis() - start;
        boolean flagged = (costThreshold > 0 && cost > costThreshold)
                || (dataCountThreshold > 0 && dataCount > dataCountThreshold);
        Level level = flagged ? Level.WARNING : Level.FINE;
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, metric + " cost " + cost + "ms, data count " + dataCount + ", labels " + labels);
        }
    }
}
