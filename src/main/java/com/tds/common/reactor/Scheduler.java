package com.tds.common.reactor;

/**
 * Where an Observable subscribes or delivers; made by Schedulers and AndroidSchedulers.
 */
public final class Scheduler {
    final rx.Scheduler scheduler;

    public Scheduler(rx.Scheduler scheduler) {
        this.scheduler = scheduler;
    }
}
