/*
 * Keeps a list of feed posts loaded through three windows: PRESENT replaces the list, FUTURE puts
 * new posts in front and PAST appends them at the end. Each window has its own loading flag,
 * pending request and queue of callbacks, all guarded by the stream's monitor; a repeat load while
 * a window is busy only queues its callback. Subclasses issue requests in startFetch and report
 * back through onResponse or onFetchError with the same window, which drain that window's
 * callbacks and notify weakly held observers. A present load cancels the other two windows, and
 * they refuse to start while it runs.
 */
package com.pelverix.android.feed;

import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.CancellableRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FeedStream {
    public interface FetchCallback {
        public void onLoaded(int newItems);
        public void onError(Throwable error);
    }

    public interface StreamObserver {
        public void onDataChanged();
        public void onReset();
        public void onInvalidated();
    }

    /**
     * Observers are held weakly, so registering does not keep them alive; cleared references are
     * pruned by liveObservers.
     */
    private final ArrayList<WeakReference<StreamObserver>> observers =
            new ArrayList<WeakReference<StreamObserver>>();
    /**
     * Callbacks waiting on each window's load; null when none are queued, and detached under the
     * lock before they are invoked.
     */
    private ArrayList<FetchCallback> presentCallbacks = null;
    private ArrayList<FetchCallback> futureCallbacks = null;
    private ArrayList<FetchCallback> pastCallbacks = null;
    /**
     * Handles of each window's in-flight request, kept so the cancel methods can abort it.
     */
    private CancellableRequest presentCall = null;
    private CancellableRequest futureCall = null;
    private CancellableRequest pastCall = null;
    /**
     * True while a window's fetch is outstanding; a second load for that window only queues its
     * callback.
     */
    private boolean presentLoading = false;
    private boolean futureLoading = false;
    private boolean pastLoading = false;
    /**
     * Null until a response sets it or after reset; FUTURE results go in front and PAST results at
     * the end.
     */
    private List<FeedPost> items = null;
    /**
     * Position from the last response that set it, passed to every startFetch; PRESENT always
     * overwrites it, FUTURE and PAST only when the response carries posts.
     */
    private String cursor = null;
    /**
     * Stays -1 until the first successful response.
     */
    private int totalCount = -1;
    /**
     * Set by invalidate, cleared by PRESENT and FUTURE responses; PAST responses leave it
     * unchanged.
     */
    private boolean stale = true;

    /**
     * Returns the stream's own reference, possibly null; merges build a new list instead of
     * changing the old one.
     */
    public final List<FeedPost> getItems() {
        return items;
    }

    public final int getTotalCount() {
        return totalCount;
    }


    /**
     * Only marks the stream stale and tells observers; it starts no fetch and keeps the current
     * items.
     */
    public final void invalidate() {
        stale = true;
        for (StreamObserver observer : liveObservers()) {
            observer.onInvalidated();
        }
    }

    public final void addObserver(StreamObserver observer) {
        synchronized (observers) {
            observers.add(new WeakReference<FeedStream.StreamObserver>(observer));
        }
    }

    /**
     * Copies reachable observers under the observers lock, dropping cleared references on the way;
     * callers notify from the copy outside the lock, so an observer may register others during a
     * callback.
     */
    private List<StreamObserver> liveObservers() {
        List<StreamObserver> liveObservers = new ArrayList<StreamObserver>();
        synchronized (observers) {
            Iterator<WeakReference<StreamObserver>> i = observers.iterator();
            while (i.hasNext()) {
                StreamObserver observer = i.next().get();
                if (observer != null) {
                    liveObservers.add(observer);
                }
                else {
                    i.remove();
                }
            }
        }
        return liveObservers;
    }


    /**
     * The callback is queued even when a present load is already running, so one request serves
     * all callers; the other windows are cancelled first so their results cannot merge into the
     * list about to be replaced.
     */
    public final void loadPresent(FeedRequest request, FetchCallback callback) {
        synchronized (this) {
            if (callback != null) {
                if (presentCallbacks == null)
                    presentCallbacks = new ArrayList<FetchCallback>();
                presentCallbacks.add(callback);
            }
            if (presentLoading)
                return;
            presentLoading = true;
        }

        cancelFuture();
        cancelPast();

        // startFetch runs outside the lock; if a response or cancelPresent clears presentLoading
        // meanwhile, the returned request is cancelled instead of stored, so no finished handle
        // lingers in presentCall.
        CancellableRequest call = startFetch(request, FetchWindow.PRESENT, cursor);
        boolean cancelled;
        synchronized (this) {
            cancelled = !presentLoading;
            if (!cancelled)
                presentCall = call;
        }
        if (cancelled && call != null)
            call.cancel();
    }

    /**
     * Refused with onError(null) while a present load runs, because that load replaces the list;
     * otherwise at most one FUTURE request runs, using the current cursor.
     */
    public final void loadFuture(FeedRequest request, FetchCallback callback) {
        synchronized (this) {
            if (presentLoading) {
                if (callback != null)
                    callback.onError(null);
                return;
            }
            if (callback != null) {
                if (futureCallbacks == null)
                    futureCallbacks = new ArrayList<FetchCallback>();
                futureCallbacks.add(callback);
            }
            if (futureLoading)
                return;
            futureLoading = true;
        }

        futureCall = startFetch(request, FetchWindow.FUTURE, cursor);
    }


    /**
     * Same rules as loadFuture, for the PAST window.
     */
    public final void loadPast(FeedRequest request, FetchCallback callback) {
        synchronized (this) {
            if (presentLoading) {
                if (callback != null)
                    callback.onError(null);
                return;
            }
            if (callback != null) {
                if (pastCallbacks == null)
                    pastCallbacks = new ArrayList<FetchCallback>();
                pastCallbacks.add(callback);
            }
            if (pastLoading)
                return;
            pastLoading = true;
        }

        pastCall = startFetch(request, FetchWindow.PAST, cursor);
    }

    /**
     * State is detached under the lock, then callbacks run and the request is cancelled outside
     * it, so a callback that starts a new load finds the window idle. Waiting callbacks get
     * onError(null); FUTURE and PAST are cancelled too even if no present load was running.
     */
    public final void cancelPresent() {
        ArrayList<FetchCallback> callbacks = null;
        CancellableRequest call = null;

        synchronized (this) {
            if (presentLoading) {
                presentLoading = false;
                callbacks = presentCallbacks;
                presentCallbacks = null;
                call = presentCall;
                presentCall = null;
            }
        }

        if (callbacks != null) {
            for (FetchCallback callback : callbacks) {
                callback.onError(null);
            }
        }

        if (call != null) {
            call.cancel();
        }

        cancelFuture();
        cancelPast();
    }

    /**
     * Drops items and cursor so the next fetch starts without a position; loading flags and
     * pending requests stay, so a fetch in flight can still fill the list.
     */
    public final void reset() {
        synchronized (this) {
            items = null;
            cursor = null;
        }
        for (StreamObserver observer : liveObservers()) {
            observer.onReset();
        }
    }

    /**
     * Must start the request and later call onResponse or onFetchError with the same window; a
     * null return is tolerated by the cancel paths.
     */
    protected abstract CancellableRequest startFetch(FeedRequest request, FetchWindow window,
            String cursor);

    /**
     * A parse failure is routed to onFetchError for the same window so its callbacks still run and
     * its flag is cleared.
     */
    protected final void onResponse(FetchWindow window, WebResponse response) {
        NPLog.d("Stream fetched");

        FeedResponse data;
        try {
            data = response.getAs(FeedResponse.class);
        }
        catch (ResponseParseException e) {
            NPLog.e("Stream fetch failed to parse response with error: " + e.getMessage());
            onFetchError(window, e);
            return;
        }

        // Counts posts in this response, not growth of the list: a PAST page of 20 added to 40
        // items reports 20 with 60 held.
        int newItems = 0;
        ArrayList<FetchCallback> callbacks = null;
        synchronized (this) {
            switch (window) {
            case PRESENT:
                callbacks = presentCallbacks;
                presentCallbacks = null;
                stale = false;
                presentLoading = false;
                presentCall = null;
                // PRESENT replaces list and cursor outright; a response without posts leaves items
                // null.
                items = data.getPosts();
                cursor = data.getPosition();
                break;
            case FUTURE:
                callbacks = futureCallbacks;
                futureCallbacks = null;
                stale = false;
                futureLoading = false;
                futureCall = null;
                // Posts [a, b] arriving over items [c, d] give [a, b, c, d]; a response without
                // posts keeps both list and cursor.
                if (data.getPosts() != null) {
                    if (items != null) {
                        ArrayList<FeedPost> newList = new ArrayList<FeedPost>();
                        newList.addAll(data.getPosts());
                        newList.addAll(items);
                        items = newList;
                    }
                    else {
                        items = data.getPosts();
                    }
                    cursor = data.getPosition();
                }
                break;
            case PAST:
                callbacks = pastCallbacks;
                pastCallbacks = null;
                pastLoading = false;
                pastCall = null;
                // Items [c, d] plus posts [e] give [c, d, e].
                if (data.getPosts() != null) {
                    if (items != null) {
                        ArrayList<FeedPost> newList = new ArrayList<FeedPost>();
                        newList.addAll(items);
                        newList.addAll(data.getPosts());
                        items = newList;
                        cursor = data.getPosition();
                    }
                    else {
                        items = data.getPosts();
                        cursor = data.getPosition();
                    }
                }
            }
            totalCount = data.getSettings().getAutoRefreshInterval();
            if (data.getPosts() != null)
                newItems = data.getPosts().size();
        }

        // Callbacks run first, outside the lock, then every live observer gets onDataChanged, even
        // when no posts arrived.
        if (callbacks != null) {
            for (FetchCallback callback : callbacks) {
                callback.onLoaded(newItems);
            }
        }

        for (StreamObserver observer : liveObservers()) {
            observer.onDataChanged();
        }
    }

    /**
     * Clears the window's loading state and passes the error to its queued callbacks; items,
     * cursor and observers are left untouched.
     */
    protected final void onFetchError(FetchWindow window, Throwable error) {
        NPLog.e("Stream fetch failed with error: " + error.getMessage());

        ArrayList<FetchCallback> callbacks = null;
        synchronized (this) {
            switch (window) {
            case PRESENT:
                callbacks = presentCallbacks;
                presentCallbacks = null;
                presentLoading = false;
                presentCall = null;
                break;
            case FUTURE:
                callbacks = futureCallbacks;
                futureCallbacks = null;
                futureLoading = false;
                futureCall = null;
                break;
            case PAST:
                callbacks = pastCallbacks;
                pastCallbacks = null;
                pastLoading = false;
                pastCall = null;
            }
        }
        if (callbacks != null) {
            for (FetchCallback callback : callbacks) {
                callback.onError(error);
            }
        }
    }

    /**
     * Same detach-then-notify steps as cancelPresent, for the FUTURE window only; does nothing
     * when no future load runs.
     */
    private void cancelFuture() {
        ArrayList<FetchCallback> callbacks = null;
        CancellableRequest call = null;

        synchronized (this) {
            if (futureLoading) {
                futureLoading = false;
                callbacks = futureCallbacks;
                futureCallbacks = null;
                call = futureCall;
                futureCall = null;
            }
        }

        if (callbacks != null) {
            for (FetchCallback callback : callbacks) {
                callback.onError(null);
            }
        }

        if (call != null) {
            call.cancel();
        }
    }

    /**
     * As cancelFuture, for the PAST window.
     */
    private void cancelPast() {
        ArrayList<FetchCallback> callbacks = null;
        CancellableRequest call = null;

        synchronized (this) {
            if (pastLoading) {
                pastLoading = false;
                callbacks = pastCallbacks;
                pastCallbacks = null;
                call = pastCall;
                pastCall = null;
            }
        }

        if (callbacks != null) {
            for (FetchCallback callback : callbacks) {
                callback.onError(null);
            }
        }

        if (call != null) {
            call.cancel();
        }
    }
}
