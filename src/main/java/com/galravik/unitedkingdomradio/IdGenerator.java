package com.galravik.unitedkingdomradio;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers that are unique in the process, for PendingIntent request codes and notification ids. */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    /** The next number, starting at 1 (a notification id must not be 0). */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
