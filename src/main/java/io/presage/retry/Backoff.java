package io.presage.retry;

/**
 * How a failed request is tried again: a first delay that doubles before each next try, for a
 * given number of tries.
 */
public class Backoff {

    private long delay;
    private int triesLeft;

    public Backoff(long firstDelayMillis, int tries) {
        this.delay = firstDelayMillis;
        this.triesLeft = tries;
    }

    public boolean isSpent() {
        // A Backoff made with zero or fewer tries starts out spent.
        return triesLeft <= 0;
    }

    /**
     * The delay before the next try, which that try uses up.
     */
    public long nextDelay() {
        // With 500 ms and 3 tries, the delays are 500, 1000 and 2000, and after that isSpent is
        // true.
        triesLeft--;
        long next = delay;
        delay *= 2;
        return next;
    }
}
