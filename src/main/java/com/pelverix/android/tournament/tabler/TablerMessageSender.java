package com.pelverix.android.tournament.tabler;

import android.os.Handler;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.tabler.udp.EncodeException;
import com.pelverix.android.tournament.tabler.udp.EndpointPair;
import com.pelverix.android.tournament.tabler.udp.PlayerEndpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends and receives the unreliable broadcasts of a room over UDP, peer to peer.
 * <p>
 * A datagram is the sender's magic (4 bytes, big-endian), the room id (2-byte length and UTF-8
 * bytes) and then the data. A datagram is taken only if its room id is the current room's and its
 * magic belongs to a known player; the data then reaches the callback with that player's user id.
 * Each player is sent to at its public address, or at its private one when it has no public one.
 */
final class TablerMessageSender {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MAX_DATAGRAM = 65507;

    private final BroadcastCallback callback;
    private final String localUserId;
    private final Handler handler;

    /**
     * Players by magic.
     */
    private final Map<Integer, PlayerEndpoint> players = new ConcurrentHashMap<Integer, PlayerEndpoint>();

    private volatile DatagramSocket socket;
    private volatile int magic;
    private volatile byte[] roomId;

    TablerMessageSender(final BroadcastCallback callback, final String localUserId, final Handler handler) {
        this.callback = callback;
        this.localUserId = localUserId;
        this.handler = handler;
    }

    /**
     * Binds the local endpoint (its public address, else its private one) and starts receiving.
     */
    void startRoom(final EndpointPair local, final int magic, final String roomId) {
        stop();
        this.magic = magic;
        this.roomId = roomId.getBytes(UTF8);

        final InetSocketAddress address = local.getPublic() != null ? local.getPublic() : local.getPrivate();
        final DatagramSocket newSocket;
        try {
            newSocket = new DatagramSocket(address);
        } catch (final SocketException e) {
            NPLog.e(new StringBuilder("[TablerMessageSender] Failed to bind ").append(address).append(": ").append(e).toString());
            return;
        }
        socket = newSocket;

        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(newSocket);
            }
        }, "NPTablerUdpReceiver").start();
    }

    /**
     * Adds or replaces a player. The local user is not sent to.
     */
    void putPlayer(final PlayerEndpoint player) {
        if (player.getUserId() != null && player.getUserId().equals(localUserId)) {
            return;
        }
        players.put(player.getMagic(), player);
    }

    void removePlayer(final int magic) {
        players.remove(magic);
    }

    void stop() {
        final DatagramSocket oldSocket = socket;
        socket = null;
        players.clear();
        if (oldSocket != null) {
            oldSocket.close();
        }
    }

    /**
     * @return True if the socket is bound and at least one player has an address to send to.
     */
    boolean isReady() {
        if (socket == null) {
            return false;
        }
        for (final PlayerEndpoint player : players.values()) {
            if (addressOf(player) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the data to every player. The sending itself runs on the handler's thread.
     *
     * @throws EncodeException If the data does not fit in a datagram.
     */
    void sendBroadcast(final byte[] data) throws EncodeException {
        final byte[] room = roomId;
        final int length = 4 + 2 + room.length + data.length;
        if (length > MAX_DATAGRAM) {
            throw new EncodeException("A broadcast of " + data.length + " bytes does not fit in a datagram");
        }
        final byte[] datagram = ByteBuffer.allocate(length).putInt(magic).putShort((short) room.length).put(room).put(data).array();

        final List<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
        for (final PlayerEndpoint player : players.values()) {
            final InetSocketAddress address = addressOf(player);
            if (address != null) {
                targets.add(address);
            }
        }

        final DatagramSocket current = socket;
        if (current == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final InetSocketAddress target : targets) {
                    try {
                        current.send(new DatagramPacket(datagram, datagram.length, target));
                    } catch (final IOException e) {
                        NPLog.d(new StringBuilder("[TablerMessageSender] Failed to send to ").append(target).append(": ").append(e).toString());
                    }
                }
            }
        });
    }

    private static InetSocketAddress addressOf(final PlayerEndpoint player) {
        final EndpointPair endpoints = player.getEndpoints();
        if (endpoints == null) {
            return null;
        }
        return endpoints.getPublic() != null ? endpoints.getPublic() : endpoints.getPrivate();
    }

    private void receive(final DatagramSocket from) {
        final byte[] buffer = new byte[MAX_DATAGRAM];
        while (from == socket) {
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                from.receive(packet);
            } catch (final IOException e) {
                // Closed by stop(), or broken: either way this room's receiving ends.
                return;
            }

            final ByteBuffer in = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
            final byte[] room = roomId;
            if (in.remaining() < 6) {
                continue;
            }
            final int senderMagic = in.getInt();
            final int roomLength = in.getShort() & 0xffff;
            if (roomLength != room.length || in.remaining() < roomLength) {
                continue;
            }
            final byte[] senderRoom = new byte[roomLength];
            in.get(senderRoom);
            final PlayerEndpoint sender = players.get(senderMagic);
            if (!Arrays.equals(senderRoom, room) || sender == null) {
                NPLog.d("[TablerMessageSender] Dropping a datagram from an unknown player or room");
                continue;
            }
            final byte[] data = new byte[in.remaining()];
            in.get(data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onBroadcast(data, sender.getUserId());
                }
            });
        }
    }
}
