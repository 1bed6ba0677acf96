package com.pelverix.android.feed;

import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.session.CancellableRequest;

public final class UrlFeedStream extends FeedStream {
    private final String userId;

    public UrlFeedStream(String userId) {
        this.userId = userId;
    }

    /**
     * Every fetch asks for the stream of the user given at construction. Both outcomes are passed back with the
     * same window, so FeedStream clears that window's state.
     */
    @Override
    protected CancellableRequest startFetch(final FeedRequest request, final FetchWindow window, final String cursor) {
        return WebServiceClient.getInstance().fetchUserStream(
                userId, request, window, cursor, new WebServiceCallback() {
            @Override public void onSuccess(WebResponse response) {
                onResponse(window, response);
            }

            @Override public void onFailure(Throwable error, String message, Integer code) {
                onFetchError(window, error);
            }
        });
    }
}
