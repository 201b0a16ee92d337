/*
 * Stand-in for Android's hidden framework interface com.android.internal.util.Predicate, which
 * the SDK 35 android-all jar no longer holds and no registry serves. Only the one method that
 * ItemList and Drives implement.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
