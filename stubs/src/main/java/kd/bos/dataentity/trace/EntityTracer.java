// Stand-in for the platform's entity tracer: opens spans that record nothing (never realtime).
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan() {
            @Override
            public boolean isRealtime() {
                return false;
            }

            @Override
            public void addLocaleTag(String key, Object value) {
            }

            @Override
            public void close() {
            }
        };
    }
}
