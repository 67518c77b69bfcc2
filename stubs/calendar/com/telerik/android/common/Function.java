/*
 * Stand-in for the calendar widget library, written for this app from the calls its calendar
 * screen makes.
 */
package com.telerik.android.common;

/**
 * A function from one value to another.
 */
public interface Function<T, R> {

    R apply(T argument);
}
