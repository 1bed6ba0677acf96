package com.pelverix.android.session;

/**
 * Told of each new value.
 */
public interface ChangeListener<T> {
    void onChanged(T value);
}
