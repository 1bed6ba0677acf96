package com.pelverix.android.session;

/**
 * Thrown by NPAssert when a check fails.
 */
public class AssertionException extends RuntimeException {

    public AssertionException(String message) {
        super(message);
    }
}
