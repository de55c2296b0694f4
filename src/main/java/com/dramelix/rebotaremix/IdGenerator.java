package com.dramelix.rebotaremix;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    /**
     * A distinct value on every call.
     */
    static int next() {
        return last.incrementAndGet();
    }
}
