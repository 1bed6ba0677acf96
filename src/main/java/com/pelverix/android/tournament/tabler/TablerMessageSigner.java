/*
 * Computes an HMAC-SHA256 over message bytes, keyed with a string built from the user id, the room
 * magic, the product key and the session token, so the key changes whenever the magic changes. The
 * constructor only stores the three strings. Each sign call builds a new key and Mac, so no Mac
 * state is shared between calls.
 */
package com.pelverix.android.tournament.tabler;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class TablerMessageSigner {

    private final String userId;
    private final String sessionToken;
    private final String productKey;

    public TablerMessageSigner(final String userId, final String sessionToken, final String productKey) {
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.productKey = productKey;
    }

    public byte[] sign(final int magic, final byte[] data) throws InvalidKeyException, NoSuchAlgorithmException {
        // For example, magic 7 gives the userId, then 7, then the productKey and the sessionToken,
        // joined by hyphens. A negative magic prints with a leading minus.
        final String messageChunk = String.format("%s-%d-%s-%s", userId, magic, productKey, sessionToken);
        // getBytes uses the platform's default charset.
        final byte[] bytes = messageChunk.getBytes();
        final SecretKeySpec key = new SecretKeySpec(bytes, "HmacSHA256");

        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);

        return mac.doFinal(data);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NPTablerMessageSigner{");
        sb.append("_userId='").append(userId).append('\'');
        sb.append(", _sessionToken='").append(sessionToken).append('\'');
        sb.append(", _productKey='").append(productKey).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
