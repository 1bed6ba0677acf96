package com.pelverix.android.tournament.tabler.udp;

import java.net.InetSocketAddress;

/**
 * The UDP addresses of a player: the public one (as the server sees it) and the private one (on
 * the player's own network). Either may be null.
 */
public final class EndpointPair {

    private final InetSocketAddress publicAddress;
    private final InetSocketAddress privateAddress;

    private EndpointPair(final InetSocketAddress publicAddress, final InetSocketAddress privateAddress) {
        this.publicAddress = publicAddress;
        this.privateAddress = privateAddress;
    }

    public static EndpointPair of(final InetSocketAddress publicAddress, final InetSocketAddress privateAddress) {
        return new EndpointPair(publicAddress, privateAddress);
    }

    public InetSocketAddress getPublic() {
        return publicAddress;
    }

    public InetSocketAddress getPrivate() {
        return privateAddress;
    }

    @Override
    public String toString() {
        return "EndpointPair{public=" + publicAddress + ", private=" + privateAddress + "}";
    }
}
