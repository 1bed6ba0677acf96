package com.pelverix.android.ui.common;

/**
 * Result codes handed to dialog and launcher callbacks: a positive result (sign-up done, profile
 * shown), a cancel, a failure and a detached host.
 */
public final class ConfirmResults {

	public static final int CANCELLED = 0;

	public static final int CONFIRMED = 1;

	public static final int FAILED = 2;

	public static final int DETACHED = 3;

	private ConfirmResults() {
	}
}
