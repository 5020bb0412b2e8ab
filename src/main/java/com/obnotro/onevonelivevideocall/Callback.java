/*
 * Generic single-method listener that hands one result value of type T to its receiver.
 */
package com.obnotro.onevonelivevideocall;

public interface Callback<T> {
    void onCallback(T t);
}
