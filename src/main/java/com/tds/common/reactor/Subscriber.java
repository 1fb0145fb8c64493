package com.tds.common.reactor;

/**
 * Receives the items of an Observable, then at most one of onCompleted and onError.
 */
public abstract class Subscriber<T> {

    public abstract void onNext(T t);

    public abstract void onCompleted();

    public abstract void onError(Throwable e);
}
