/*
 * One-method callback that takes a single value and returns nothing.
 */
package com.lanviza;

/**
 * Receives one value. Used where java.util.function.Consumer is not available on older devices.
 */
public interface Consumer<T> {

    void accept(T value);
}
