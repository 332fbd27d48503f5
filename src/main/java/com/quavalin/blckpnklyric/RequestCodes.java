/*
 * Hands out increasing codes from a process-wide atomic counter, which keeps them distinct across
 * threads.
 */
package com.quavalin.blckpnklyric;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents. PendingIntents outlive the process, so the codes start
 * from the clock (never below 100, clear of the screens' fixed codes) rather than from a constant.
 */
final class RequestCodes {

    /**
     * The seed is 100 plus the clock's seconds modulo one million; for example, a remainder of 42
     * gives a seed of 142 and a first code of 143.
     */
    private static final AtomicInteger last =
            new AtomicInteger(100 + (int) (System.currentTimeMillis() / 1000 % 1000000));

    static int next() {
        return last.incrementAndGet();
    }
}
