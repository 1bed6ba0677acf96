/*
 * Wraps the game server's ad calls behind one process-wide instance: initialize creates it, and
 * getInstance hands it out, logging an error and returning null if initialize has not run. Each
 * method passes a WebServiceCallback to WebServiceClient and turns the reply into the caller's own
 * callback. Install details become two URI strings, native and profile ad replies are parsed with
 * Gson into the package-private response classes, and view reports only log their outcome. Parse
 * errors and request failures both reach the caller's failure method after logging.
 */
package com.pelverix.android.ads;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.CancellableRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches native ads from the server, reports their views and asks for an ad's install details
 * (a URI to open and a fallback URL).
 */
public final class AdDownloader {

    /**
     * Null until initialize runs; neither initialize nor getInstance is synchronized.
     */
    private static AdDownloader instance = null;

    /**
     * Where the reported ads were shown.
     */
    public enum AdType {
        GENERAL,
        PROFILE
    }

    public interface AdDownloadListener {
        void onSuccess(String primaryUri, String fallbackUri);

        void onFailure();
    }

    public interface NativeAdsCallback {
        void onSuccess(List<NPNativeAdItem> ads);

        void onFailure();
    }

    public interface DownloadCallback {
        void onLoaded(ArrayList<NPNativeAdItem> challenges, ArrayList<NPNativeAdItem> installedGames);

        void onError();
    }

    /** Reply of ads/native/fetch. */
    static final class NativeAdsResponse {
        /**
         * Gson leaves this null when the reply has no ads key; fetchNativeAds replaces that with
         * an empty list.
         */
        @SerializedName("ads")
        ArrayList<NPNativeAdItem> ads;
    }

    /** Reply of ads/profile/fetch. */
    static final class ProfileAdsResponse {
        /**
         * Either list stays null when its key is missing from the reply; fetchAds swaps each null
         * for an empty list.
         */
        @SerializedName("challenges")
        ArrayList<NPNativeAdItem> challenges;
        @SerializedName("installedGames")
        ArrayList<NPNativeAdItem> installedGames;
    }

    public static void initialize() {
        // A second call keeps the existing instance.
        if (instance == null) {
            instance = new AdDownloader();
        }
    }

    public static AdDownloader getInstance() {
        // This only logs; the caller still receives null and must not use it before initialize.
        if (instance == null) {
            NPLog.sendErrorToConsoleInAnyCase("Tried to access " + AdDownloader.class.getSimpleName()
                    + " without initialize it first");
        }
        return instance;
    }

    private AdDownloader() {
    }

    /**
     * Asks the server how to install the given ad; the listener gets the URI to open and the
     * fallback URL.
     */
    public void download(int objectType, String objectId, NPAdClickContext context, final AdDownloadListener listener) {
        WebServiceClient.getInstance().getAdInstallDetails(objectType, objectId, context, new WebServiceCallback() {
            @Override
            public void onSuccess(WebResponse response) {
                // The listener gets the URI to open first and the fallback URL second, both read
                // from the reply by those key names.
                listener.onSuccess(response.getString("primaryUri", null), response.getString("fallbackUri", null));
            }

            @Override
            public void onFailure(Throwable error, String description, Integer statusCode) {
                NPLog.e("Failed to get ad install details: " + error);
                // The listener is told only that it failed; the error, description and status code
                // are just logged.
                listener.onFailure();
            }
        });
    }

    /**
     * Fetches the native ads shown on the results screen.
     */
    public void fetchNativeAds(final NativeAdsCallback callback) {
        WebServiceClient.getInstance().fetchNativeAds(new WebServiceCallback() {
            @Override
            public void onSuccess(WebResponse response) {
                NativeAdsResponse data;
                try {
                    data = response.getAs(NativeAdsResponse.class);
                } catch (ResponseParseException e) {
                    NPLog.e("Failed to parse native ads: " + e.getMessage());
                    // Returning here keeps onSuccess from running with a null data object after a
                    // parse error.
                    callback.onFailure();
                    return;
                }
                // A reply without ads hands the callback an empty list, so it never gets null.
                callback.onSuccess(data.ads != null ? data.ads : new ArrayList<NPNativeAdItem>());
            }

            @Override
            public void onFailure(Throwable error, String description, Integer statusCode) {
                NPLog.e("Failed to fetch native ads: " + error);
                callback.onFailure();
            }
        });
    }

    /**
     * Fetches the games of a user's profile: the ones that take a challenge and the installed
     * ones.
     */
    public CancellableRequest fetchAds(String userId, final DownloadCallback callback) {
        // The client's CancellableRequest is returned so the caller can cancel the profile fetch.
        return WebServiceClient.getInstance().getAdProfile(userId, new WebServiceCallback() {
            @Override
            public void onSuccess(WebResponse response) {
                ProfileAdsResponse data;
                try {
                    data = response.getAs(ProfileAdsResponse.class);
                } catch (ResponseParseException e) {
                    NPLog.e("Failed to parse profile ads: " + e.getMessage());
                    callback.onError();
                    return;
                }
                callback.onLoaded(data.challenges != null ? data.challenges : new ArrayList<NPNativeAdItem>(),
                        data.installedGames != null ? data.installedGames : new ArrayList<NPNativeAdItem>());
            }

            @Override
            public void onFailure(Throwable error, String description, Integer statusCode) {
                NPLog.e("Failed to fetch profile ads: " + error);
                callback.onError();
            }
        });
    }

    /**
     * Reports that the given ads were shown. A null or empty list sends nothing.
     */
    public void postAdsViewed(List<NPNativeAdItem> ads, NPAdClickContext context, final AdType type) {
        // Null or empty input ends here, so no request is made and no callback is built.
        if (ads == null || ads.isEmpty()) {
            return;
        }
        // The items are copied into a new ArrayList of Ad because Java generics do not let a List
        // of NPNativeAdItem be passed where a List of Ad is wanted; NPNativeAdItem implements Ad.
        WebServiceClient.getInstance().sendAdViews(new ArrayList<Ad>(ads), context, new WebServiceCallback() {
            @Override
            public void onSuccess(WebResponse response) {
                NPLog.d("Reported " + type + " ad views");
            }

            @Override
            public void onFailure(Throwable error, String description, Integer statusCode) {
                // A failed view report is only logged; it is not retried and the caller is not
                // told.
                NPLog.e("Failed to report " + type + " ad views: " + error);
            }
        });
    }
}
