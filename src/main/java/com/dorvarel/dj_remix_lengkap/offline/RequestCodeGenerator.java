/*
 * A process-wide counter gives every caller a different code, starting at 1.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Intents that differ only in their extras match each
 * other, so each PendingIntent gets a code of its own to keep its extras.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same code.
        return lastCode.incrementAndGet();
    }
}
