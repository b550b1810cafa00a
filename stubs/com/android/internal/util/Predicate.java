/*
 * Stand-in: Android's hidden com.android.internal.util.Predicate, which Fresco 0.9.0 links and the
 * Android 35 classes no longer hold. Only the one method that Fresco calls.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
