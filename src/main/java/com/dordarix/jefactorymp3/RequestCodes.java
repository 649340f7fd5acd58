package com.dordarix.jefactorymp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for the life of the process, so no two PendingIntents made
 * by the app share one.
 */
final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
