package com.pelverix.android.ui.stream;

import android.content.Context;

import com.pelverix.android.ads.NPAdClickContext;

/**
 * Post actions of a user's stream, shown under a profile.
 */
final class StreamFooterCallbacks extends StreamActionsHandler<StreamListFragment> {

	StreamFooterCallbacks(StreamListFragment fragment, Context context) {
		super(fragment, context);
	}

	@Override
	protected NPAdClickContext getAdProvider() {
		return NPAdClickContext.STREAM_USER;
	}
}
