package com.pelverix.android.session;

/**
 * A callback for backend requests.
 */
public interface Callback<T, E extends BackendException> {
    /** Called on success */
	void onSuccess(T response);
	
	/** Called if there was an error */
    void onError(E exception);
}
