package com.pelverix.android.common;

/**
 * The platform's API level; the same value as {@link BuildInfo#sdkVersion}.
 */
public final class AndroidVersion {

	public static final int sdkVersion = BuildInfo.sdkVersion;

	private AndroidVersion() {
	}
}
