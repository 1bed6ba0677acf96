/*
 * Gives the general stream fragment the shared stream post actions, and supplies the
 * general-stream ad click context for its posts.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;

import com.pelverix.android.ads.NPAdClickContext;

/**
 * Post actions of the general stream tab.
 */
final class FragmentStreamActionsHandler extends StreamActionsHandler<BaseStreamFragment> {

	FragmentStreamActionsHandler(BaseStreamFragment fragment, Context context) {
		super(fragment, context);
	}

	@Override
	protected NPAdClickContext getAdProvider() {
		return NPAdClickContext.STREAM_GENERAL;
	}
}
