package com.pelverix.android.open;

/**
 * A callback with no result.
 */
public interface NPVoidCallback {
	public void onFinish();
}
