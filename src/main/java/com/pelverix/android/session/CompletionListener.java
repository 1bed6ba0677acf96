package com.pelverix.android.session;

/**
 * Told once an operation has completed.
 */
public interface CompletionListener {
    void onComplete();
}
