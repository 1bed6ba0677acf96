package com.pelverix.android.ui.common;

/**
 * Result codes handed to dialog and launcher callbacks. The names used by the reporters and the
 * testers of one result share one value: a positive result (sign-up done, profile shown), a
 * cancel, a failure and a detached host.
 */
public final class ConfirmResults {

	public static final int CANCELLED = 0;

	public static final int CONFIRMED = 1;
	public static final int SUCCESS = CONFIRMED;
	public static final int RESULT_OK = CONFIRMED;
	public static final int SHOWN = CONFIRMED;

	public static final int FAILED = 2;
	public static final int ERROR = FAILED;
	public static final int RESULT_ERROR = FAILED;

	public static final int DETACHED = 3;

	private ConfirmResults() {
	}
}
