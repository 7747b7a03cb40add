// Stand-in for the platform's permission thread pool: a daemon executor that runs tasks under a given RequestContext.
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class PermThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "perm-pool");
        t.setDaemon(true);
        return t;
    });

    public static <T> Future<T> submit(Callable<T> task, PermTaskType taskType) {
        return submit(task, taskType, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, PermTaskType taskType, RequestContext requestContext) {
        return POOL.submit(() -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(requestContext);
            try {
                return task.call();
            } finally {
                RequestContext.set(previous);
            }
        });
    }
}
