package com.pelverix.android.ui.stream;

import android.content.Context;
import android.view.View;

import com.pelverix.android.feed.PostItem;

/**
 * A general holder for all the items in the stream, includes all holders for
 * all stream items ({@link StreamHeaderHolder},
 * {@link StreamTextHolder}, {@link StreamContentHolder},
 * {@link StreamFooterHolder}).
 * 
 */
final class StreamItemHolder {

	/**
	 * Listener defined for all holder items.
	 */
	interface PostSelectListener {

		/**
		 * Invoked when a stream item is selected.
		 * 
		 * @param selectedPost
		 *            The selected post.
		 */
		void onSelected(PostItem selectedPost);

	}

	public final StreamHeaderHolder headerHolder;
	public final StreamTextHolder textHolder;
	public final StreamContentHolder contentHolder;
	public final StreamFooterHolder footerHolder;
	/**
	 * Receives the fetched post after the full story dialog closes. It copies the like flag and
	 * count into the bound post and rebinds every holder so the footer shows them.
	 */
	PostSelectListener listener = new PostSelectListener() {
		@Override
		public void onSelected(PostItem updatedPost) {
			post.setLiked(updatedPost.getLiked());
			post.setLikesCount(updatedPost.getLikesCount());
			refresh();
		}
	};

	/**
	 * The post for this holder.
	 */
	PostItem post;
	/**
	 * The current context for this holder.
	 */
	Context context;
	/**
	 * If true, the stream image should be fit without scale.
	 */
	boolean expanded;
	/**
	 * The handler which handles the post actions.
	 */
	StreamActionsHandler<?> actionsHandler;

	/**
	 * Constructor.
	 * 
	 * @param root
	 *            The root view of the stream.
	 */
	public StreamItemHolder(View root) {
		headerHolder = new StreamHeaderHolder(root);
		textHolder = new StreamTextHolder(root);
		contentHolder = new StreamContentHolder(root);
		footerHolder = new StreamFooterHolder(root);
	}

	/**
	 * Sets the data for each holder, and refresh the views.
	 */
	public void setData(PostItem post, Context context, boolean expanded,
			StreamActionsHandler<?> actionsHandler) {
		// All fields are assigned before refresh because refresh reads them.
		this.post = post;
		this.context = context;
		this.expanded = expanded;
		this.actionsHandler = actionsHandler;
		refresh();
	}

	/**
	 * Each sub-holder returns early when actionsHandler is null and leaves its views as they were.
	 */
	private void refresh() {
		headerHolder.bind(post, context, actionsHandler, listener);
		textHolder.bind(post, expanded, actionsHandler, listener);
		// The expanded flag doubles as fitImage for the content picture.
		contentHolder.bind(post, expanded, actionsHandler, listener);
		footerHolder.bind(post, actionsHandler, listener);
	}
}
