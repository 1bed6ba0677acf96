/*
 * A backend failure that carries an optional numeric error code next to the message, cause and
 * display message handled by the superclass.
 */
package com.pelverix.android.session;

import com.pelverix.android.NextpeerException;

public class BackendException extends NextpeerException {


    /** The error code. */
    private final Integer errorCode;

    /**
     * The cause, display message and error code are all left null, so getErrorCode returns null
     * for exceptions built this way.
     */
    public BackendException(String message) {
        this(message, null, null, null);
    }

    protected BackendException(String message, Exception ex, String displayMessage, Integer nextpeerErrorCode) {
        super(message, ex, displayMessage);
        this.errorCode = nextpeerErrorCode;
    }

    /**
     * @return the error code
     */
    public final Integer getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toString() {
        // Prints the display message, not the plain message, and prints the code as null when it
        // is unset.
        StringBuilder builder = new StringBuilder("NPException [");
        builder.append("Nextpeer message=").append(getNextpeerDisplayMessage());
        builder.append(", mNpErrorCode=").append(errorCode);
        builder.append("]");

        return builder.toString();
    }

}
