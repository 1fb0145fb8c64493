package com.tds.common.reactor.schedulers;

import com.tds.common.reactor.Scheduler;

public final class Schedulers {
    private static final Scheduler IO = new Scheduler(rx.schedulers.Schedulers.io());

    private Schedulers() {
    }

    /**
     * Background threads for blocking work such as network calls.
     */
    public static Scheduler io() {
        return IO;
    }
}
