/*
 * Runs two MessagePoller threads, one for the user fetch path and one for the game fetch path,
 * which share one OkHttpClient, one parameter generator and one response handler. The handler
 * turns poller callbacks into PushListener calls and maps parse, bad-request, unknown-code and
 * server failures onto ErrorType values. Polling starts on the first setParamGenerator call with a
 * non-null generator; stop ends both loops, and a later setParamGenerator starts fresh threads.
 */
package com.pelverix.android.push;

import com.squareup.okhttp.OkHttpClient;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class PushManager implements PushClient {
    private final OkHttpClient httpClient;
    private volatile boolean started = false;
    private volatile ParamGenerator paramGenerator;
    private volatile MessagePoller userPoller;
    private volatile MessagePoller gamePoller;
    private final MessagePoller.ResponseHandler responseHandler;
    private String baseUrl;

    public PushManager(String baseUrl, final int connectTimeout, final int readTimeout,
                       final PushListener listener) {
        // Timeouts are in seconds; the read timeout bounds how long each long poll waits for an
        // answer before the poller treats it as a listen timeout.
        this.httpClient = new OkHttpClient();
        this.httpClient.setConnectTimeout(connectTimeout, TimeUnit.SECONDS);
        this.httpClient.setReadTimeout(readTimeout, TimeUnit.SECONDS);
        this.baseUrl = baseUrl;

        responseHandler = new MessagePoller.ResponseHandler() {
            @Override
            public void onMessage(String message) {
                listener.onPushMessageReceived(message);
            }

            @Override
            public void onAuthorizationFailed() {
                listener.onAuthorizationFailed();
            }

            @Override
            public void onServerError(RequestType type) {
                listener.onRequestFailed(ErrorType.SERVER_ERROR, type);
            }

            @Override
            public void onConnectionFailed(IOException e, RequestType type) {
                NPLog.e("Failed to connect due to " + e);
                listener.onConnectionFailed(type);
            }

            @Override
            public void onParseFailed(String body, JSONException e, RequestType type) {
                NPLog.e("Failed to parse response " + body + " due to " + e);
                listener.onRequestFailed(ErrorType.RESPONSE_PARSE_ERROR, type);
            }

            @Override
            public void onBadRequest(RequestType type) {
                listener.onRequestFailed(ErrorType.BAD_REQUEST, type);
            }

            @Override
            public void onUnknownCode(int code, RequestType type) {
                NPLog.e("Unknown error code " + code);
                listener.onRequestFailed(ErrorType.UNKNOWN_ERROR_CODE, type);
            }
        };
    }

    @Override
    public synchronized void setParamGenerator(ParamGenerator generator) {
        paramGenerator = generator;
        // While running, both pollers get the generator and cancel their calls in flight; a null
        // generator is passed on, but the pollers ignore it.
        if (started) {
            NPLog.i("Updating request generator");
            userPoller.updateParamGenerator(paramGenerator);
            gamePoller.updateParamGenerator(paramGenerator);
        }

        if (started) {
            return;
        }

        // Reached only when stopped: a null generator cannot start polling.
        if (paramGenerator == null) {
            throw new IllegalArgumentException("must set parameter generator");
        }

        // New threads are made each time because a Thread cannot be started twice; started is set
        // only after both start, and the lock keeps concurrent calls from starting a second pair.
        userPoller = new MessagePoller(baseUrl + "/v3/user/fetch", httpClient, responseHandler,
                paramGenerator, RequestType.USER);
        gamePoller = new MessagePoller(baseUrl + "/v3/game/fetch", httpClient, responseHandler,
                paramGenerator, RequestType.GAME);

        userPoller.start();
        gamePoller.start();

        started = true;
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }

        // Returns without waiting for the poller threads to finish their current pass.
        userPoller.close();
        gamePoller.close();

        userPoller = null;
        gamePoller = null;

        started = false;
    }

    @Override
    public boolean isRunning() {
        return started;
    }
}
