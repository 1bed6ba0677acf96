/*
 * Adapts a FeedStream to a ListView. Every count, item and id is read live from the stream's
 * current list, and an observer added in the constructor redraws the list whenever the stream
 * changes. The three load methods map initial, more and refresh onto the stream's present, past
 * and future fetches, all marked as user-initiated.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.android.R;
import com.pelverix.android.feed.FeedPost;
import com.pelverix.android.feed.FeedRequest;
import com.pelverix.android.feed.FeedStream;

import java.util.List;

public final class StreamAdapter extends BaseAdapter {

	private static final int VIEWTYPE_NORMAL = 0;
	
	// Data source
	private FeedStream dataSource;
	/**
	 * Kept in a field and added to the stream at the end of the constructor.
	 */
	private FeedStream.StreamObserver dataListener;
	
	// Handler for actions on posts
	private StreamActionsHandler<?> postActions;
	
	// 'Infrastructure'
	private LayoutInflater inflater;
	
	public StreamAdapter(Context context, FeedStream dataSource, StreamActionsHandler<?> postActions) {
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSource = dataSource;
		this.postActions = postActions;

		// Both data changes and a reset just redraw. Invalidation starts an automatic fetch of
		// newer posts with no callback.
		this.dataListener = new FeedStream.StreamObserver() {
			@Override
			public void onDataChanged() {
				StreamAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void onReset() {
				StreamAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				StreamAdapter.this.dataSource.loadFuture(FeedRequest.AUTOMATIC, null);
			}
		};
		this.dataSource.addObserver(this.dataListener);
	}
	
	@Override
	public int getCount() {
		List<FeedPost> items = this.dataSource.getItems();

		// A stream with no list yet counts as empty.
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}

	private FeedPost getPostAt(int position) {
		List<FeedPost> items = this.dataSource.getItems();
		// Positions out of range, or no list at all, give null instead of throwing.
		return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null; 
	}
	
	@Override
	public Object getItem(int position) {
		return this.getPostAt(position);
	}

	@Override
	public long getItemId(int position) {
		List<FeedPost> items = this.dataSource.getItems();
		// Gives -1 for positions with no post, using the same range check as getPostAt.
		return (items != null && position >= 0 && position < items.size()) ? items.get(position).getLocalId() : -1;
	}
	
    @Override
	public int getItemViewType(int position) {
		return VIEWTYPE_NORMAL;
	}
	
	@Override
	public int getViewTypeCount() {
		// Every row uses the one post layout, so only one view type is declared.
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedPost post = this.getPostAt(position);
		 
		// A recycled convertView is rebound instead of inflated again; bind returns the view to
		// show.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.np__layout_gamestream_post, parent, false);
			return PostItemBinder.bind(convertView, post, false, this.postActions);
		} else {
			return PostItemBinder.bind(convertView, post, false, this.postActions);
		}
	}

	/**
	 * Gives the same result as getCount() == 0, including when the stream has no list.
	 */
	public boolean isEmpty() {
		// Used to decide whether the initial loading should occur.
		List<FeedPost> items = this.dataSource.getItems();
		return (items == null || items.isEmpty());
	}
	
	/**
	 * Older posts come from the stream's past end, newer ones through refresh from its future end.
	 */
	public void loadMore(FeedStream.FetchCallback callback) {
		this.dataSource.loadPast(FeedRequest.USER_INITIATED, callback);
	}

	public void refresh(FeedStream.FetchCallback callback) {
		this.dataSource.loadFuture(FeedRequest.USER_INITIATED, callback);
	}
	
	public void loadInitial(FeedStream.FetchCallback callback) {
		this.dataSource.loadPresent(FeedRequest.USER_INITIATED, callback);
	}
	
}
