package com.pelverix.android.ui.stream;

import android.view.View;

import com.pelverix.android.feed.PostItem;

/**
 * Binds a post into a post row. The row keeps its {@link StreamItemHolder} in its tag, so a
 * recycled row is bound without looking its views up again.
 */
final class PostItemBinder {

	private PostItemBinder() {
	}

	static View bind(View view, PostItem post, boolean expanded, StreamActionsHandler<?> actionsHandler) {
		StreamItemHolder holder = (StreamItemHolder) view.getTag();
		if (holder == null) {
			holder = new StreamItemHolder(view);
			view.setTag(holder);
		}
		holder.setData(post, view.getContext(), expanded, actionsHandler);
		return view;
	}
}
