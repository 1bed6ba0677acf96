/*
 * Keeps one TCP session to the tabler server and turns its traffic into callbacks. connect() makes
 * a Session whose reader thread connects the socket, starts the writer thread and then reads
 * length-prefixed frames; each frame is posted to the handler, where receive() checks its
 * signature and decodes it. send() frames and signs a message on the caller's thread and queues it
 * for the writer, which also makes heartbeats while the queue stays empty. The session field is
 * shared by all threads, and post() compares against it so that after disconnect() or a new
 * connect() the callbacks of the old session are dropped.
 */
package com.pelverix.android.tournament.tabler;

import android.os.Handler;

import com.pelverix.android.open.NPLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TCP connection to the tabler server.
 * <p>
 * A frame is a 4-byte big-endian length, then that many bytes: the encoded message (see
 * {@link MessageCodec}) followed by its 32-byte HMAC-SHA256 signature from
 * {@link TablerMessageSigner}, made with the magic the sender knows at that time (0 before
 * RoomDetails). Both sides send frames of this form. A HeartBeat is sent whenever nothing else was
 * sent for the ping interval.
 * <p>
 * One thread connects and reads, another writes. Every callback is posted to the handler. The
 * connection counts as connected from connect() until disconnect(), so the owner hears of a
 * failure while still connected and then disconnects.
 */
final class TablerConnection {

    /**
     * HMAC-SHA256 yields 32 bytes; receive() splits this many bytes off the end of every frame
     * body.
     */
    private static final int SIGNATURE_LENGTH = 32;

    private final TablerConfig config;
    private final TablerMessageSigner signer;
    private final MessageCallback callback;
    private final Handler handler;

    /**
     * Set through setMagic and read when signing on the caller's and writer's threads and when
     * checking on the handler, hence volatile; 0 until the owner sets it.
     */
    private volatile int magic = 0;
    /**
     * Null means disconnected. Compared by identity in post() to tell which session's callbacks
     * are still current.
     */
    private volatile Session session;

    TablerConnection(final TablerConfig config, final TablerMessageSigner signer, final MessageCallback callback, final Handler handler) {
        this.config = config;
        this.signer = signer;
        this.callback = callback;
        this.handler = handler;
    }

    boolean isConnected() {
        return session != null;
    }

    void connect(final String host, final int port) {
        final Session newSession = new Session(host, port);
        // Set before the reader starts, so the reader's first post() already matches it; replacing
        // the reference makes post() drop any callbacks of an earlier session.
        session = newSession;
        newSession.reader.start();
    }

    void disconnect() {
        final Session oldSession = session;
        // Cleared before closing, so tasks already posted for this session, and failures its
        // threads hit while the socket closes, are dropped.
        session = null;
        if (oldSession != null) {
            oldSession.close();
        }
    }

    void send(final TablerMessage message) {
        final Session current = session;
        if (current == null) {
            NPLog.e(new StringBuilder("[TablerConnection] Dropping ").append(message).append(", not connected").toString());
            return;
        }
        // The frame is signed here with the magic of this moment; the writer thread only sends the
        // bytes.
        final byte[] frame = frame(message);
        if (frame != null) {
            // The queue has no bound, so offer neither blocks nor refuses.
            current.outgoing.offer(frame);
        }
    }

    void setMagic(final int magic) {
        this.magic = magic;
    }

    /**
     * @return The local address of the socket, or null while it is not connected.
     */
    InetSocketAddress getLocalAddress() {
        final Session current = session;
        // socket is set before it connects, so isConnected() tells a socket still connecting from
        // a connected one.
        if (current == null || current.socket == null || !current.socket.isConnected()) {
            return null;
        }
        return new InetSocketAddress(current.socket.getLocalAddress(), current.socket.getLocalPort());
    }

    /**
     * @return The frame body (message and signature), or null when it can't be made; the failure is
     *         then reported as fatal.
     */
    private byte[] frame(final TablerMessage message) {
        try {
            final byte[] data = MessageCodec.encode(message);
            final byte[] signature = signer.sign(magic, data);
            // Example: a 19-byte encoded message gives a 51-byte body, and the writer puts the
            // length 51 in front of it.
            final byte[] body = new byte[data.length + signature.length];
            System.arraycopy(data, 0, body, 0, data.length);
            System.arraycopy(signature, 0, body, data.length, signature.length);
            return body;
        } catch (final SimplePackException e) {
            NPLog.e(new StringBuilder("[TablerConnection] Failed to encode ").append(message).append(": ").append(e).toString());
        } catch (final GeneralSecurityException e) {
            NPLog.e(new StringBuilder("[TablerConnection] Failed to sign ").append(message).append(": ").append(e).toString());
        }
        // Reached only when encoding or signing threw; the report goes to the session current at
        // this moment.
        post(session, new Runnable() {
            @Override
            public void run() {
                callback.onFatalError();
            }
        });
        return null;
    }

    /**
     * Checks the signature of a received frame body and decodes it. Runs on the handler, after
     * the messages before it, so a magic set by RoomDetails applies to the messages after it.
     */
    private void receive(final byte[] body) {
        // Fewer than 33 bytes can't hold a type byte and a signature. Example: a 40-byte body
        // splits into 8 bytes of message and its last 32 bytes of signature.
        if (body.length < SIGNATURE_LENGTH + 1) {
            NPLog.e("[TablerConnection] Received a frame too short to hold a message: " + ByteUtils.toHex(body));
            callback.onFatalError();
            return;
        }
        final byte[] data = new byte[body.length - SIGNATURE_LENGTH];
        final byte[] signature = new byte[SIGNATURE_LENGTH];
        System.arraycopy(body, 0, data, 0, data.length);
        System.arraycopy(body, data.length, signature, 0, SIGNATURE_LENGTH);

        try {
            // The signature is recomputed over the message bytes with the current magic and
            // compared in full; decoding starts only after it matches.
            if (!MessageDigest.isEqual(signature, signer.sign(magic, data))) {
                NPLog.e("[TablerConnection] Received a message with a wrong signature: " + ByteUtils.toHex(body));
                callback.onAuthFailed();
                return;
            }
        } catch (final GeneralSecurityException e) {
            NPLog.e("[TablerConnection] Failed to check a signature: " + e);
            callback.onFatalError();
            return;
        }

        final TablerMessage message;
        try {
            message = MessageCodec.decode(data);
        } catch (final SimplePackException e) {
            NPLog.e("[TablerConnection] Failed to decode a message: " + e);
            callback.onFatalError();
            return;
        }
        callback.onMessage(message);
    }

    /**
     * Runs the task on the handler unless the session it belongs to has ended by then.
     */
    private void post(final Session from, final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A task from a session that disconnect() or a new connect() has since replaced
                // finds a different session and does nothing.
                if (from != null && from == session) {
                    task.run();
                }
            }
        });
    }

    /**
     * One socket with its threads. A new connect() makes a new session, and the callbacks of an
     * old one are dropped.
     */
    private final class Session {

        final String host;
        final int port;
        /**
         * Filled by send() on any thread and drained only by the writer thread.
         */
        final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
        final Thread reader;
        final Thread writer;
        volatile Socket socket;
        /**
         * Set by close() before it touches the socket, so fail() can tell an error caused by
         * closing from any other.
         */
        volatile boolean closed = false;

        Session(final String host, final int port) {
            this.host = host;
            this.port = port;
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            }, "NPTablerReader");
            writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    write();
                }
            }, "NPTablerWriter");
        }

        void close() {
            closed = true;
            // Interrupting ends the writer's poll or take; closing the socket then makes the
            // reader's blocking connect or read throw.
            writer.interrupt();
            final Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (final IOException e) {
                    NPLog.d("[TablerConnection] Failed to close the socket: " + e);
                }
            }
        }

        private void read() {
            final Socket s = new Socket();
            // Published before connecting, so a close() during a long connect can close this
            // socket and end the wait.
            socket = s;
            try {
                s.connect(new InetSocketAddress(host, port), config.connectTimeout);
            } catch (final SocketTimeoutException e) {
                fail("connect timed out", e, new Runnable() {
                    @Override
                    public void run() {
                        callback.onTimeout();
                    }
                });
                return;
            } catch (final IOException e) {
                fail("connect failed", e, new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed();
                    }
                });
                return;
            }
            // If close() ran before socket was set, it found no socket to close; this check sees
            // the flag and closes the now connected one.
            if (closed) {
                close();
                return;
            }

            final DataInputStream in;
            try {
                // With responseTimeout 0 reads wait forever; otherwise a read waiting longer
                // throws SocketTimeoutException, reported as onTimeout.
                s.setSoTimeout(config.responseTimeout);
                s.setTcpNoDelay(true);
                in = new DataInputStream(s.getInputStream());
            } catch (final IOException e) {
                fail("socket setup failed", e, new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed();
                    }
                });
                return;
            }

            // Started only now, because write() takes the output stream of a socket that must
            // already be connected.
            writer.start();
            // Posted before any frame is read, so the handler sees onConnected before this
            // session's first message.
            post(this, new Runnable() {
                @Override
                public void run() {
                    callback.onConnected();
                }
            });

            try {
                while (!closed) {
                    // Example: the bytes 00 00 00 33 announce a 51-byte body; readFully blocks
                    // until all of it arrives, or throws EOFException if the stream ends first.
                    final int length = in.readInt();
                    if (length < 0) {
                        throw new IOException("Negative frame length " + length);
                    }
                    final byte[] body = new byte[length];
                    in.readFully(body);
                    // Bodies are posted in the order read and run on the handler in that order, so
                    // a magic set while handling one message applies to the signatures checked
                    // after it.
                    post(this, new Runnable() {
                        @Override
                        public void run() {
                            receive(body);
                        }
                    });
                }
            } catch (final SocketTimeoutException e) {
                // SocketTimeoutException and EOFException are both IOExceptions, so they are
                // caught first to reach their own callbacks.
                fail("nothing received in time", e, new Runnable() {
                    @Override
                    public void run() {
                        callback.onTimeout();
                    }
                });
            } catch (final EOFException e) {
                fail("server closed the connection", e, new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectionClosed();
                    }
                });
            } catch (final IOException e) {
                fail("read failed", e, new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnected();
                    }
                });
            }
        }

        /**
         * An InterruptedException comes from close() interrupting poll or take, and ends the
         * writer without a report.
         */
        private void write() {
            try {
                final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (!closed) {
                    byte[] body;
                    if (config.pingInterval > 0) {
                        // Example: with pingInterval 5000, a poll that finds nothing for 5 s
                        // returns null and a heartbeat is sent instead, so the server hears from
                        // the client about every 5 s at the least.
                        body = outgoing.poll(config.pingInterval, TimeUnit.MILLISECONDS);
                        if (body == null) {
                            // An empty payload encodes to 6 bytes (type, map tag, count 0), so a
                            // heartbeat body is 38 bytes with its signature.
                            body = frame(new TablerMessage(MessageType.HeartBeat, new HashMap<String, Object>()));
                            // frame() has already posted onFatalError, so the writer just stops.
                            if (body == null) {
                                return;
                            }
                        }
                    } else {
                        // With no ping interval the writer blocks until send() queues a frame.
                        body = outgoing.take();
                    }
                    out.writeInt(body.length);
                    out.write(body);
                    // Flushed per frame, so a queued message is not held back in a buffer.
                    out.flush();
                }
            } catch (final InterruptedException e) {
                // Closed
            } catch (final IOException e) {
                fail("write failed", e, new Runnable() {
                    @Override
                    public void run() {
                        callback.onDisconnected();
                    }
                });
            }
        }

        /**
         * Reports a failure unless the session was closed on purpose.
         */
        private void fail(final String what, final Exception e, final Runnable report) {
            // After close() every error is expected, since the socket was closed under the
            // threads, so nothing is logged or posted.
            if (closed) {
                return;
            }
            NPLog.i(new StringBuilder("[TablerConnection] ").append(what).append(": ").append(e).toString());
            // Posted with this session, so the report is dropped if the session is replaced before
            // the handler runs it.
            post(this, report);
        }
    }
}
