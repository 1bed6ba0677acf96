package com.pelverix.android.tournament.tabler;

import java.util.Map;

/**
 * A message to or from the tabler server: a type and its named fields.
 */
public final class TablerMessage {

    private final MessageType type;
    private final Map<String, Object> payload;

    public TablerMessage(final MessageType type, final Map<String, Object> payload) {
        this.type = type;
        this.payload = payload;
    }

    public MessageType getType() {
        return type;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return new StringBuilder("TablerMessage{").append(type).append(", ").append(payload).append('}').toString();
    }
}
