/*
 * Runs each submitted task on one shared cached thread pool, reusing idle threads.
 */
package app.dns;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static Executor executor = Executors.newCachedThreadPool();

    public static  void execute(Runnable command) {
        executor.execute(command);
    }
}
