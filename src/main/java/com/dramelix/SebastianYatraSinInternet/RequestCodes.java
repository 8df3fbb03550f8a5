package com.dramelix.SebastianYatraSinInternet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call, so no two intents share one.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Starts at 1. Past Integer.MAX_VALUE the codes wrap to negative values.
        return last.incrementAndGet();
    }
}
