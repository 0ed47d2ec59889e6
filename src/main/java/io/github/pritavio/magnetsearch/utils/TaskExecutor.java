/*
 * Runs background tasks on one shared cached thread pool, which creates threads as needed and
 * reuses idle ones.
 */
package io.github.pritavio.magnetsearch.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static ExecutorService cachedPool = Executors.newCachedThreadPool();
    private static ExecutorService singlePool = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        cachedPool.execute(task);
    }
}
