/*
 * Holds one process-wide single-thread scheduler and the ApiClient that last called setListener.
 * schedule takes the Backoff's next delay and, after it, runs the request on the scheduler thread.
 * A 200 ends it, while any other code or an IOException schedules it again with the same Backoff,
 * whose doubling delay and falling count stop it once spent. setListener must run before the first
 * retry fires.
 */
package io.presage.retry;

import okhttp3.Request;
import okhttp3.Response;

import io.presage.logging.PresageLog;
import io.presage.net.ApiClient;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends failed requests again through the one ApiClient that registered itself, off the main
 * thread, as long as their backoff allows.
 */
public class RetryManager {

    public static final String TAG = RetryManager.class.getSimpleName();
    private static final RetryManager instance = new RetryManager();

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * volatile because it is set on the caller's thread and read on the scheduler thread.
     */
    private volatile ApiClient listener;

    private RetryManager() {
    }

    public static RetryManager getInstance() {
        return instance;
    }

    public void setListener(ApiClient listener) {
        this.listener = listener;
    }

    public void schedule(final Request request, final Backoff backoff) {
        // Checked before nextDelay, so a Backoff with 3 tries and first delay d retries at most 3
        // times, after d, 2d and 4d.
        if (backoff.isSpent()) {
            PresageLog.debug(TAG, "backoff spent, request dropped");
            return;
        }
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = listener.execute(request);
                    // Reading the body also closes it.
                    response.body().string();
                    if (response.code() == 200) {
                        return;
                    }
                } catch (IOException e) {
                    PresageLog.debug(TAG, "IOException");
                }
                // Reached for any code other than 200 and for an IOException.
                schedule(request, backoff);
            }
        }, backoff.nextDelay(), TimeUnit.MILLISECONDS);
    }
}
