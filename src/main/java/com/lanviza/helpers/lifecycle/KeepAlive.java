/*
 * Running clears the reference, so the target can be collected after the task has run. Running it
 * again does nothing more.
 */
package com.lanviza.helpers.lifecycle;

/**
 * Holds a strong reference to its target until it has run, e.g. while posted to a view's handler.
 * Running it does nothing else.
 */
public class KeepAlive<T> implements Runnable {

    private T target;

    public KeepAlive(T target) {
        this.target = target;
    }

    @Override
    public void run() {
        target = null;
    }
}
