/*
 * Converts tabler messages between objects and bytes, and checks decoded payloads before they are
 * used. encode writes the type code and hands the payload to pack, which recurses through lists
 * and maps; decode reads the code, then unpack rebuilds the payload with the same recursion and
 * accepts only one map that ends exactly at the last byte. validate is a separate step run on a
 * decoded message: it walks the fields each type needs and throws when one is missing or has the
 * wrong class. All methods are static and keep no state.
 */
package com.pelverix.android.tournament.tabler;

import com.pelverix.android.tournament.tabler.protocol.InvalidMessageException;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns tabler messages into bytes and back, and checks that a received message has the fields
 * its type needs.
 * <p>
 * A message is its type code (1 byte) followed by its payload as a SimplePack map. A SimplePack
 * value is a tag byte and then, all numbers big-endian:
 * <ul>
 * <li>0 null;</li>
 * <li>1 Integer, 4 bytes;</li>
 * <li>2 Float, 4 bytes IEEE 754;</li>
 * <li>3 String, 4-byte length and UTF-8 bytes;</li>
 * <li>4 byte[], 4-byte length and the bytes;</li>
 * <li>5 List, 4-byte count and the values;</li>
 * <li>6 Map, 4-byte count and, per entry, the key (a String without tag) and the value.</li>
 * </ul>
 */
final class MessageCodec {

    /**
     * Used for string values and map keys alike, so both directions agree on the bytes of text.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The tag byte values of the wire format; pack and unpack must use the same numbers, or bytes
     * written with one set no longer decode with the other.
     */
    private static final int TAG_NULL = 0;
    private static final int TAG_INT = 1;
    private static final int TAG_FLOAT = 2;
    private static final int TAG_STRING = 3;
    private static final int TAG_BYTES = 4;
    private static final int TAG_LIST = 5;
    private static final int TAG_MAP = 6;

    private MessageCodec() {
    }

    /**
     * Checks every field the controller reads, so that each of its casts holds.
     */
    static void validate(final TablerMessage message) throws InvalidMessageException {
        final Map<String, Object> payload = message.getPayload();
        // Both checks come before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (message.getType() == null || payload == null) {
            throw new InvalidMessageException("Missing type or payload in " + message);
        }

        switch (message.getType()) {
            case Error:
                require(payload, "errorCode", Integer.class);
                break;
            case RoomDetails:
                require(payload, "magic", Integer.class);
                require(payload, "roomGuId", String.class);
                validatePlayers(require(payload, "players", List.class));
                break;
            case RoomUpdate:
                // The Integer returned by require is unboxed into fromValue; a value outside 0..2,
                // for example 7, gives null and the message is rejected.
                if (RoomUpdateType.fromValue(require(payload, "updateType", Integer.class)) == null) {
                    throw new InvalidMessageException("Unknown updateType in " + message);
                }
                validatePlayer(require(payload, "player", Map.class));
                break;
            case RoomLocked:
                require(payload, "timeLeftMs", Integer.class);
                break;
            case RandomSeedSet:
                require(payload, "seed", Integer.class);
                break;
            case GameFinished:
                validatePlayers(require(payload, "results", List.class));
                break;
            case UserTCPBroadcast:
                require(payload, "buffer", byte[].class);
                require(payload, "userId", String.class);
                break;
            case RoomPulse:
                // require fails on a missing list, so an absent playerState is rejected, while an
                // empty list passes with nothing checked.
                for (final Object state : require(payload, "playerState", List.class)) {
                    if (!(state instanceof Map)) {
                        throw new InvalidMessageException("playerState entry is not a map: " + state);
                    }
                    final Map<?, ?> map = (Map<?, ?>) state;
                    require(map, "userId", String.class);
                    require(map, "state", Integer.class);
                    // An absent or null score passes; only a present value of another class fails,
                    // for example an Integer 3, since unpack gives Integer for tag 1 and Float
                    // only for tag 2.
                    optional(map, "score", Float.class);
                }
                break;
            case SyncEventFired:
                require(payload, "eventName", String.class);
                require(payload, "reason", Integer.class);
                break;
            // Types without a case, such as HeartBeat, Connect or GameStarted, pass with any
            // payload map.
            default:
                break;
        }
    }

    private static void validatePlayers(final List<?> players) throws InvalidMessageException {
        for (final Object player : players) {
            // The list comes from decoding and can hold values of any tag, so each entry must be a
            // map before validatePlayer reads it.
            if (!(player instanceof Map)) {
                throw new InvalidMessageException("Player entry is not a map: " + player);
            }
            validatePlayer((Map<?, ?>) player);
        }
    }

    /**
     * The first five fields must be present; the rest may be absent or null, but must have the
     * named class when present.
     */
    private static void validatePlayer(final Map<?, ?> player) throws InvalidMessageException {
        require(player, "userId", String.class);
        require(player, "level", Integer.class);
        require(player, "xp", Integer.class);
        require(player, "type", Integer.class);
        require(player, "magic", Integer.class);
        optional(player, "displayName", String.class);
        optional(player, "imageUrl", String.class);
        optional(player, "countryCode", String.class);
        optional(player, "publicUdpHost", String.class);
        optional(player, "publicUdpPort", Integer.class);
        optional(player, "privateUdpHost", String.class);
        optional(player, "privateUdpPort", Integer.class);
    }

    private static <T> T require(final Map<?, ?> map, final String key, final Class<T> kind) throws InvalidMessageException {
        final Object value = map.get(key);
        // isInstance is false for null, so a missing key and a null value both fail. The cast
        // value is returned so callers can iterate or unbox it without a cast of their own.
        if (!kind.isInstance(value)) {
            throw new InvalidMessageException("Field " + key + " is not a " + kind.getSimpleName() + " in " + map);
        }
        return kind.cast(value);
    }

    private static void optional(final Map<?, ?> map, final String key, final Class<?> kind) throws InvalidMessageException {
        final Object value = map.get(key);
        if (value != null && !kind.isInstance(value)) {
            throw new InvalidMessageException("Field " + key + " is not a " + kind.getSimpleName() + " in " + map);
        }
    }

    /**
     * @return The type code followed by the SimplePack payload.
     */
    static byte[] encode(final TablerMessage message) throws SimplePackException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the code becomes one
        // byte. Example: RandomSeedSet with {"seed": 5} encodes to 07, 06, 00000001, 00000004,
        // "seed", 01, 00000005, which is 19 bytes.
        out.write(message.getType().getCode());
        pack(out, message.getPayload());
        return out.toByteArray();
    }

    static TablerMessage decode(final byte[] bytes) throws SimplePackException {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        try {
            // Masking with 0xff reads the code as 0..255 rather than as a signed byte.
            final int code = buffer.get() & 0xff;
            final MessageType type = MessageType.fromCode(code);
            if (type == null) {
                throw new SimplePackException("Unknown message type " + code, buffer);
            }
            final Object payload = unpack(buffer);
            // hasRemaining catches bytes left after the map, so a message is accepted only when
            // its payload ends at the last byte.
            if (!(payload instanceof Map) || buffer.hasRemaining()) {
                throw new SimplePackException("Payload is not a single map", buffer);
            }
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) payload;
            return new TablerMessage(type, map);
        } catch (final BufferUnderflowException e) {
            throw new SimplePackException("Truncated message", buffer);
        }
    }

    /**
     * The order of the instanceof tests picks the tag; a Double or Long matches none and is
     * refused, so numbers must be Integer or Float before packing.
     */
    private static void pack(final ByteArrayOutputStream out, final Object value) throws SimplePackException {
        if (value == null) {
            out.write(TAG_NULL);
        } else if (value instanceof Integer) {
            out.write(TAG_INT);
            writeInt(out, (Integer) value);
        } else if (value instanceof Float) {
            out.write(TAG_FLOAT);
            writeInt(out, Float.floatToIntBits((Float) value));
        } else if (value instanceof String) {
            out.write(TAG_STRING);
            writeBytes(out, ((String) value).getBytes(UTF8));
        } else if (value instanceof byte[]) {
            out.write(TAG_BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            final List<?> list = (List<?>) value;
            out.write(TAG_LIST);
            writeInt(out, list.size());
            for (final Object item : list) {
                pack(out, item);
            }
        } else if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) value;
            out.write(TAG_MAP);
            writeInt(out, map.size());
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are written without a tag and read back as strings, so any other key can't
                // be represented; the exception ends the whole encode and its partial output is
                // never returned.
                if (!(entry.getKey() instanceof String)) {
                    throw new SimplePackException("Map key is not a String", map);
                }
                writeBytes(out, ((String) entry.getKey()).getBytes(UTF8));
                pack(out, entry.getValue());
            }
        } else {
            throw new SimplePackException("Can't pack a " + value.getClass().getName(), value);
        }
    }

    private static Object unpack(final ByteBuffer buffer) throws SimplePackException {
        // The tag is read as a signed byte, so values 128..255 become negative and reach the
        // default case.
        final int tag = buffer.get();
        switch (tag) {
            case TAG_NULL:
                return null;
            case TAG_INT:
                return buffer.getInt();
            case TAG_FLOAT:
                return buffer.getFloat();
            case TAG_STRING:
                return new String(readBytes(buffer), UTF8);
            case TAG_BYTES:
                return readBytes(buffer);
            case TAG_LIST: {
                // Each element takes at least one byte, so readCount's bound keeps a corrupt count
                // from sizing a huge list before any element is read.
                final int count = readCount(buffer);
                final List<Object> list = new ArrayList<Object>(count);
                for (int i = 0; i < count; i++) {
                    list.add(unpack(buffer));
                }
                return list;
            }
            case TAG_MAP: {
                final int count = readCount(buffer);
                // A capacity of twice the count keeps the map below the load factor while it
                // fills, so it is not resized.
                final Map<String, Object> map = new HashMap<String, Object>(count * 2);
                for (int i = 0; i < count; i++) {
                    // Keys have the same length-prefixed layout as a TAG_STRING value, without the
                    // tag.
                    final String key = new String(readBytes(buffer), UTF8);
                    map.put(key, unpack(buffer));
                }
                return map;
            }
            default:
                throw new SimplePackException("Unknown tag " + tag, buffer);
        }
    }

    private static void writeInt(final ByteArrayOutputStream out, final int value) {
        // Each unsigned shift brings one byte down to the low 8 bits that write keeps, most
        // significant first. Example: 258 is written as 00 00 01 02.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void writeBytes(final ByteArrayOutputStream out, final byte[] bytes) {
        // The length counts encoded bytes, not characters, and comes first so the reader knows how
        // much follows.
        writeInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * A count or length must fit in what is left of the buffer.
     */
    private static int readCount(final ByteBuffer buffer) throws SimplePackException {
        final int count = buffer.getInt();
        // Example: with 6 bytes left, a length of 10 or of -1 is refused before any array is made.
        if (count < 0 || count > buffer.remaining()) {
            throw new SimplePackException("Bad length " + count, buffer);
        }
        return count;
    }

    private static byte[] readBytes(final ByteBuffer buffer) throws SimplePackException {
        final byte[] bytes = new byte[readCount(buffer)];
        // readCount has already checked that enough bytes remain, so this get can't run past the
        // end.
        buffer.get(bytes);
        return bytes;
    }
}
