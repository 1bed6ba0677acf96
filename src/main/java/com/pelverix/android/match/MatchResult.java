package com.pelverix.android.match;

/**
 * The result of a match operation, handed to {@link MatchManager.ResultCallback}.
 *
 * @param <T> The type of the value the operation produced.
 */
public abstract class MatchResult<T> {

	private final T value;

	protected MatchResult(final T value) {
		this.value = value;
	}

	protected final T getValue() {
		return value;
	}
}
