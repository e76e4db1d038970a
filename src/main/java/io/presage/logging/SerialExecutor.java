/*
 * Runs submitted tasks one at a time, in the order they were submitted, on a shared thread pool.
 * execute wraps each command so that its end, whether normal or by exception, starts the next
 * queued task. scheduleNext hands the head of the deque to the pool, and it is called directly
 * only when nothing is active. Tasks may run on different pool threads, but they never overlap.
 */
package io.presage.logging;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SerialExecutor implements Executor {

    private static final int CPU_COUNT = Runtime.getRuntime()
            .availableProcessors();
    /**
     * With 4 processors this gives 5 core threads and 9 at most. Extra idle threads end after one
     * second, and the pool's work queue holds up to 128 tasks.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static SerialExecutor instance;

    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(
            128);

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "PresageExecutor #" + count.getAndIncrement());
        }
    };

    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, WORK_QUEUE,
            THREAD_FACTORY);

    /**
     * Both fields are guarded by this object's lock. active is null only when no wrapped task has
     * been handed to the pool and is still pending or running.
     */
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Runnable active;

    private SerialExecutor() {
    }

    public static synchronized SerialExecutor getInstance() {
        if (instance == null) {
            instance = new SerialExecutor();
        }
        return instance;
    }

    public synchronized void execute(final Runnable command) {
        tasks.offer(new Runnable() {
            public void run() {
                try {
                    command.run();
                } finally {
                    // Running this in finally keeps the chain going when a command throws. Without
                    // it, later tasks would stay queued forever.
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            THREAD_POOL_EXECUTOR.execute(active);
        }
    }
}
