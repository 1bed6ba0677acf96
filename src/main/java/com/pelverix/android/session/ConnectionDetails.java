/*
 * Immutable pair of server base URL and device id that EncryptedSessionStore saves and loads; the
 * base URL must be non-empty, while the device id may be null.
 */
package com.pelverix.android.session;

import com.pelverix.android.open.NPAssert;

public final class ConnectionDetails {

    private final String deviceId;
    private final String baseUrl;

    public ConnectionDetails(String baseUrl, String deviceId) {
        NPAssert.isStringNotEmpty(baseUrl, "baseUrl cant be empty");
        this.deviceId = deviceId;
        this.baseUrl = baseUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String toString() {
        return "NPWebConnectionDetails [mDeviceId=" + deviceId + ", mBaseUrl=" + baseUrl + "]";
    }
}
