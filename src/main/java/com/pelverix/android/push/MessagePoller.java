/*
 * Long-polls one URL on its own thread. Each pass of the loop asks the parameter generator for a
 * JSON body, POSTs it, and turns the status code, body or exception into a call on the response
 * handler, then starts the next pass. The map handed to the generator lives for the whole run and
 * carries the last "messageAck" seen, so each request acknowledges the batch before it. Other
 * threads steer the loop only through updateParamGenerator and close, which cancel the call in
 * flight so that the blocked execute ends with an exception.
 */
package com.pelverix.android.push;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagePoller extends Thread {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final ResponseHandler _handler;
    private final String _url;
    private OkHttpClient _client = null;
    /**
     * The call in flight, replaced on each pass; updateParamGenerator and close cancel it from
     * other threads.
     */
    private Call _call = null;
    private PushClient.RequestType _requestType;
    private PushClient.ParamGenerator _requestParameterGenerator;
    /**
     * Volatile because close runs on another thread; the loop checks it before each request and,
     * once it is false, exits after the current call ends.
     */
    private volatile boolean _running = true;

    public interface ResponseHandler {
        void onMessage(String message);

        void onAuthorizationFailed();

        void onServerError(PushClient.RequestType type);

        void onConnectionFailed(IOException e, PushClient.RequestType type);

        void onParseFailed(String body, JSONException e, PushClient.RequestType type);

        void onBadRequest(PushClient.RequestType type);

        void onUnknownCode(int statusCode, PushClient.RequestType type);
    }

    public MessagePoller(String url, OkHttpClient httpClient, ResponseHandler handler,
                         PushClient.ParamGenerator requestParameterGenerator,
                         PushClient.RequestType type) {
        this._client = httpClient;
        this._url = url;
        this._requestParameterGenerator = requestParameterGenerator;
        this._handler = handler;
        this._requestType = type;
    }

    /**
     * A null generator is ignored. While running, the current call is cancelled, and the next
     * request the loop builds uses the new generator.
     */
    public void updateParamGenerator(PushClient.ParamGenerator generator) {
        if (generator != null) {
            this._requestParameterGenerator = generator;
        }

        if (!_running) {
            return;
        }

        // Cancelling makes the pending execute in run throw, and one of its catch blocks absorbs
        // that, so the switch takes effect without waiting for the server to answer.
        if (_call != null) {
            _call.cancel();
        }
    }

    public void close() {
        NPLog.i("Was request to close connection " + this._url);

        if (!_running) {
            return;
        }

        // Cleared before cancelling, so when the cancelled execute throws and the loop reaches its
        // check, it exits instead of starting another request.
        this._running = false;

        if (_call != null) {
            _call.cancel();
        }
    }

    /**
     * Separates a failed connect, which is reported to the handler, from a read timeout on an open
     * connection, which is the normal end of a long poll with no messages and is only logged; a
     * null exception counts as a read timeout.
     */
    private void handleTimeout(SocketTimeoutException e) {
        if ((e != null) && (e.getMessage() != null) && e.getMessage().startsWith("failed to connect")) {
            _handler.onConnectionFailed(e, this._requestType);
        } else {
            NPLog.d("Listen timeout");
        }
    }

    @Override
    public void run() {
        NPLog.i("Connection started " + this._url);

        // Created once per run and passed to every generate call; after each 200 answer it holds
        // the latest ack, so the next request body carries it.
        Map<String, Object> requestParams = new HashMap<String, Object>();

        while (this._running) {
            NPLog.d("Opening connection " + this._url);
            if (_requestParameterGenerator == null) {
                NPLog.e("_requestParameterGenerator is null");
            }

            MediaType mediaType = JSON_MEDIA_TYPE;
            String params = _requestParameterGenerator.generate(requestParams);
            // Fall back to UTF-8 when the media type names no charset
            Charset charset = Util.UTF_8;
            // JSON_MEDIA_TYPE names utf-8, so this normally just reads that charset; the branch
            // appends a charset only to a media type that has none.
            if (mediaType != null && (charset = mediaType.charset()) == null) {
                charset = Util.UTF_8;
                mediaType = MediaType.parse(mediaType + "; charset=utf-8");
            }
            RequestBody body = RequestBody.create(mediaType, params.getBytes(charset));

            Request request = new Request.Builder()
                    .url(this._url)
                    .method("POST", body)
                    .build();

            _call = _client.newCall(request);
            Response response = null;
            String responseBody = null;
            try {
                // Blocks until the server answers, the read timeout fires, or another thread
                // cancels the call.
                response = _call.execute();

                int code = response.code();
                responseBody = response.body().string();
                response.body().close();
                if (code == 200) {
                    // Cleared first, so if the body fails to parse or has no integer ack, the next
                    // request carries no stale ack; that parse failure goes to onParseFailed.
                    requestParams.put("messageAck", null);
                    JSONObject jsonObj = new JSONObject(responseBody);
                    int ack = jsonObj.getInt("ack");
                    requestParams.put("messageAck", ack);
                    JSONArray messages = jsonObj.getJSONArray("messages");
                    NPLog.d("Got messages: " + messages.length() + " ack: " + ack);
                    // Each message must be an object with an object "payload", and only the
                    // payload is passed on, serialized back to a string; a missing key throws
                    // JSONException, and the messages after it in this batch are not delivered.
                    for (int i = 0; i < messages.length(); i++) {
                        _handler.onMessage(messages.getJSONObject(i).getJSONObject("payload").toString());
                    }
                } else if (code == 404) {
                    _handler.onConnectionFailed(new IOException("Got page not found "), this._requestType);
                } else if(code == 401) {
                    _handler.onAuthorizationFailed();
                } else if(code == 400) {
                    _handler.onBadRequest(this._requestType);
                } else if(code == 504) {
                    // Checked before the general 5xx branch, so 504 is reported as a connection
                    // failure while 503 is a server error; codes such as 302 fall through to
                    // onUnknownCode.
                    _handler.onConnectionFailed(new IOException("Server timeout"), this._requestType);
                } else if(code >= 500) {
                    _handler.onServerError(this._requestType);
                } else {
                    _handler.onUnknownCode(code, this._requestType);
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is caught before its superclass InterruptedIOException,
                // so it gets its own path.
                _call.cancel();
                this.handleTimeout(e);
            } catch (JSONException e) {
                _handler.onParseFailed(responseBody, e, this._requestType);
            } catch (InterruptedIOException e) {
                _call.cancel();
                // A timeout can also arrive as a plain InterruptedIOException, either with the
                // message "timeout" or with a socket timeout as its cause; both go through
                // handleTimeout, and the null passed in the first case counts as a read timeout.
                if (e.getMessage() != null && e.getMessage().compareTo("timeout") == 0) {
                    this.handleTimeout(null);
                } else if (e.getCause() instanceof SocketTimeoutException) {
                    this.handleTimeout((SocketTimeoutException)e.getCause());
                } else {
                    NPLog.e("Got unknown io exception" + e);
                }
            } catch (UnknownHostException e) {
                // Caught before the general IOException, so an unresolvable host reaches the
                // handler as a connection failure.
                _call.cancel();
                _handler.onConnectionFailed(e, this._requestType);
                NPLog.d("Got UnknownHostException" + e);
            } catch (IOException e) {
                // Other IO errors, including the one a cancel causes, are only logged; the loop
                // then checks _running and either exits or sends the next request.
                _call.cancel();
                NPLog.d("Got io exception" + e);
            }
        }
        NPLog.i("Connection stopped " + this._url);
        this._running = false;
    }
}
