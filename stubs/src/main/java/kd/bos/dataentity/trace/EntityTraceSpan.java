// Stand-in for the platform's entity trace span: tags a traced section; closed after use.
package kd.bos.dataentity.trace;

public interface EntityTraceSpan extends AutoCloseable {

    boolean isRealtime();

    void addLocaleTag(String key, Object value);

    @Override
    void close();
}
