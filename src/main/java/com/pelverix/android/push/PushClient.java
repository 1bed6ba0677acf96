/*
 * Contract for a push client that polls two channels, games and users, sends request bodies built
 * by a ParamGenerator and reports results to a PushListener; ErrorType names the request failures
 * other than connection and authorization.
 */
package com.pelverix.android.push;

import java.util.Map;

public interface PushClient {
    enum RequestType {
        GAME,
        USER
    }

    enum ErrorType {
        RESPONSE_PARSE_ERROR,
        BAD_REQUEST, UNKNOWN_ERROR_CODE, SERVER_ERROR
    }

    interface ParamGenerator {
        String generate(Map<String, Object> messageIds);
    }

    void setParamGenerator(ParamGenerator generator);

    void stop();

    interface PushListener {
        void onPushMessageReceived(String message);

        void onAuthorizationFailed();

        void onConnectionFailed(RequestType type);

        void onRequestFailed(ErrorType type, RequestType requestType);
    }

    boolean isRunning();
}
