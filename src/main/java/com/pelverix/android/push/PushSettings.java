package com.pelverix.android.push;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.common.BuildInfo;

import java.util.Map;

/**
 * Settings of the push service. Kept as JSON (Gson) in the service's preferences and in the start
 * intent, so a restarted service can resume with them.
 */
public final class PushSettings {

    /**
     * The request groups (device, sdk, app, ads, session) sent with every poll.
     */
    @SerializedName("params")
    private Map<String, Map<String, Object>> params;

    /**
     * The server's base URL without a trailing '/', as the pollers append "/v3/...".
     */
    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("connectTimeout")
    private int connectTimeout = 15;

    /**
     * The server holds a poll until messages arrive, so the read timeout is long.
     */
    @SerializedName("readTimeout")
    private int readTimeout = 60;

    @SerializedName("maxErrorCount")
    private int maxErrorCount = 5;

    @SerializedName("retryDelaySeconds")
    private long retryDelaySeconds = 30;

    public PushSettings(Map<String, Map<String, Object>> params) {
        this.params = params;
        String url = BuildInfo.getBaseUrl();
        this.baseUrl = (url != null && url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
    }

    public Map<String, Map<String, Object>> getParams() {
        return params;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getMaxErrorCount() {
        return maxErrorCount;
    }

    public long getRetryDelaySeconds() {
        return retryDelaySeconds;
    }
}
