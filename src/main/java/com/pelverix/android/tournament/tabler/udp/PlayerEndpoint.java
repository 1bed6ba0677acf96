package com.pelverix.android.tournament.tabler.udp;

/**
 * A player of the room as the UDP sender knows it: its magic, its addresses and its user id.
 */
public final class PlayerEndpoint {

    private final int magic;
    private final EndpointPair endpoints;
    private final String userId;

    public PlayerEndpoint(final int magic, final EndpointPair endpoints, final String userId) {
        this.magic = magic;
        this.endpoints = endpoints;
        this.userId = userId;
    }

    public int getMagic() {
        return magic;
    }

    public EndpointPair getEndpoints() {
        return endpoints;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "PlayerEndpoint{magic=" + magic + ", endpoints=" + endpoints + ", userId=" + userId + "}";
    }
}
