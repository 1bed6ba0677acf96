/*
 * Wraps a web request so the UI thread can cancel it. cancel() sets the flag on the UI thread and
 * asks the background thread to abort the handle if it is still running. Meanwhile the wrapped
 * callback drops any result that arrives after the flag is set. setRequest runs on the background
 * thread once the handle exists, and re-checks the flag on the UI thread so that a cancel issued
 * earlier still reaches the handle.
 */
package com.pelverix.android.session;

import com.pelverix.android.open.NPAssert;

@SuppressWarnings("NonConstantFieldWithUpperCaseName")
public final class CancellableRequest {

    private volatile WebRequest.RequestHandle request;
    private final WebConnector.ResponseCallback wrappedCallback;
    
    // this field is accessed only on the UI thread
    volatile boolean cancelled = false;
    final BackendThreads dispatcher;

    public CancellableRequest(BackendThreads dispatcher, WebConnector.ResponseCallback callback){
        this.dispatcher = dispatcher;
        this.wrappedCallback = new CancellableResponseCallback(this, callback);
    }

    public void setRequest(final WebRequest.RequestHandle handle){
        NPAssert.isTrue(dispatcher.isOnBackgroundThread(), "setting handles is done on BG thread");
        NPAssert.isNotNull(handle, "cannot set a null reqest");
        // Covers a cancel that happened before this handle arrived: the UI-thread check schedules
        // the abort, and that abort reads the handle field on the background thread.
        dispatcher.postUi(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    cancelIfInProgress();
                }
            }
        });
        this.request = handle;
    }

    private void cancelIfInProgress() {
        dispatcher.postBackground(new Runnable() {
            @Override
            public void run() {
                // There is nothing to abort until setRequest has stored a handle; a later
                // setRequest triggers this check again.
                if (request == null){
                    return;
                }
                WebRequest owner = request.getRequest();
                NPAssert.isTrue(owner.executor.isOnBackgroundThread(), "this hanlde has valid state only on BG thread");
                // Only a request in the IN_PROCESS state is cancelled, and any other state is left
                // alone.
                if(owner.state == WebRequest.RequestState.IN_PROCESS){
                    request.cancel();
                }
            }
        });
    }

    public void cancel(){
        NPAssert.isOnUIThread("allowed to cancell only on UI thread");
        cancelled = true;
        cancelIfInProgress();
    }

    /**
     * Give this wrapped callback, not the caller's own, to the web layer; otherwise results still
     * arrive after a cancel.
     */
    public WebConnector.ResponseCallback getCallback(){
        return wrappedCallback;
    }
}
