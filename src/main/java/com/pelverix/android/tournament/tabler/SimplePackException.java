/*
 * A checked exception that carries the input that failed alongside its message. toString prints a
 * ByteBuffer payload as hex and any other payload through its own toString.
 */
package com.pelverix.android.tournament.tabler;

import java.nio.ByteBuffer;

final class SimplePackException extends Exception {

    private final Object payload;

    public SimplePackException(final String message, final Object payload) {
        super(message);
        this.payload = payload;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("[NPSimplePackError] ").append(getMessage()).append(" in ")
                .append(payload instanceof ByteBuffer ? ByteUtils.toHex((ByteBuffer) payload) : payload.toString()).toString();
    }

}
