// Stand-in for the platform's per-request cache: memoizes per thread, dropped when the thread's RequestContext changes.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<RequestContext> OWNER = new ThreadLocal<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> values = VALUES.get();
        RequestContext context = RequestContext.get();
        if (OWNER.get() != context) {
            values.clear();
            OWNER.set(context);
        }
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value = loader.get();
        if (value != null) {
            values.put(key, value);
        }
        return value;
    }
}
