/*
 * Gives the full-page story dialog the shared stream post actions, with the post-details ad click
 * context for its ads.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;

import com.pelverix.android.ads.NPAdClickContext;

/**
 * Post actions of the full story dialog.
 */
final class PostActions extends StreamActionsHandler<FullPageStoryDialog> {

	PostActions(FullPageStoryDialog dialog, Context context) {
		super(dialog, context);
	}

	@Override
	protected NPAdClickContext getAdProvider() {
		return NPAdClickContext.STREAM_POST_DETAILS;
	}
}
