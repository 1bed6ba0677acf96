package com.pelverix.android.tournament.tabler;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

final class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtils() {
    }

    /**
     * Starts a thread with a looper and returns a handler on it, once the looper runs.
     */
    static Handler createHandler(final String threadName) throws InterruptedException {
        final CountDownLatch prepared = new CountDownLatch(1);
        final HandlerThread thread = new HandlerThread(threadName) {
            @Override
            protected void onLooperPrepared() {
                prepared.countDown();
            }
        };
        thread.start();
        prepared.await();
        return new Handler(thread.getLooper());
    }

    static String toHex(final byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        return toHex(ByteBuffer.wrap(bytes));
    }

    /**
     * The whole buffer, from 0 to its limit, whatever its position. The position is not changed.
     */
    static String toHex(final ByteBuffer buffer) {
        final StringBuilder sb = new StringBuilder(buffer.limit() * 2);
        for (int i = 0; i < buffer.limit(); i++) {
            final int b = buffer.get(i) & 0xff;
            sb.append(HEX[b >> 4]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
