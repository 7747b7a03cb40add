// Stand-in for the platform's per-request cache: memoizes per thread, dropped when the thread's RequestContext changes.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<RequestContext> OWNER = new ThreadLocal<>();
    private static final ThreadLocal<Integer> SEEN = new ThreadLocal<>();
    private static final AtomicInteger GENERATION = new AtomicInteger();

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> values = VALUES.get();
        RequestContext context = RequestContext.get();
        Integer generation = GENERATION.get();
        if (OWNER.get() != context || !generation.equals(SEEN.get())) {
            values.clear();
            OWNER.set(context);
            SEEN.set(generation);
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

    // Drops the memos of every thread (each thread empties its own on its next get).
    public static void clear() {
        GENERATION.incrementAndGet();
    }
}
