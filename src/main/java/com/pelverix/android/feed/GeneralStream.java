package com.pelverix.android.feed;

import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.events.PlayerProfileEvent;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.CancellableRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Singleton for managing the general stream object.
 */
public final class GeneralStream extends FeedStream {

	/**
	 * Created lazily by liveObservers() with double-checked locking.
	 */
	private static volatile GeneralStream instance = null;
		
	/**
	 * Requests still in flight, keyed by their own callback so each callback can remove its entry
	 * when it completes. The event handlers cancel whatever remains.
	 */
	private final Map<WebServiceCallback, CancellableRequest> pendingRequests = new HashMap<WebServiceCallback, CancellableRequest>();
	
	/**
	 * Callback for liking a post.
	 */
	public interface LikeCallback {
	
		/**
		 * Called upon liking a post.
		 * 
		 * @param isLiked True if the post is now liked, false otherwise
		 * @param count The new like count
		 */
		void onLiked(boolean isLiked, int count);
		
		/**
		 * Called upon like post request failing to run on remote server.
		 */
		void onFailure();
	}
	
	/**
	 * Callback for fetching game post details.
	 */
	public interface PostDetailsCallback {
	
		/**
		 * Called upon post details were fetched
		 */
		void onSuccess(GamePostItem post);
		
		/**
		 * Called upon post details request failing to run on remote server.
		 */
		void onFailure();
	}
	
	public static GeneralStream liveObservers() {
		if (instance == null) {
			synchronized (MyStream.class) {
				if (instance == null) {
					instance = new GeneralStream();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Like a post. Sends the like to the server and, upon success,
	 * updates the post object with the new like count.
	 * 
	 * @param post The post to like
	 * @param like Indicates if the like should be added (true), or removed (false)
	 * @param callback Callback reporting the result of the operation, cannot be null
	 */
	public void likePost(final PostItem post, final boolean like, final LikeCallback callback) {
		// A null callback is logged and no request is sent.
		if (callback == null) {
			NPLog.e("likePost - callback is null");
			return;
		}
		
		final WebServiceCallback wsCallback = new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				
				NPLog.d("Post like sent successfuly");
				// Untrack first, so the entry is gone before any caller code runs.
				GeneralStream.this.untrackRequest(this);
				
				// A missing isLiked falls back to the requested state: like=true gives 1, which
				// reads as liked. A missing likesCount becomes 0.
				final boolean isLiked = response.getInt("isLiked", like ? 1 : 0) != 0;
				final int count = response.getInt("likesCount", 0);
				
				// The post is updated before the callback, so the callback already sees the new
				// values on the post.
				post.updateLike(isLiked, count);
				
				callback.onLiked(isLiked, count);
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				NPLog.e("Failed to send like post: " + error);	
				
				GeneralStream.this.untrackRequest(this);
				
				callback.onFailure();
			}
		};
		
		final CancellableRequest request = WebServiceClient.getInstance().likePost(post.getId(), like, wsCallback);
		// Registered so that sign-out, a profile change or leaving can cancel it.
		trackRequest(wsCallback, request);
	}
	
	/**
	 * Fetch the details of a game post
	 * 
	 * @param postId Id of the post to get
	 * @param callback Callback reporting the result of the operation, cannot be null
	 */
	public void fetchPostDetails(final String postId, final PostDetailsCallback callback) {
		// callback is called without a null check, so it must be non-null.
		final WebServiceCallback wsCallback = new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				
				NPLog.d("Post details fetched successfuly");
				GeneralStream.this.untrackRequest(this);
				
				GamePostItem post = null;
				try {
					// The request is already untracked, so a parse failure only needs to report
					// onFailure.
					post = response.getObject("post").getAs(GamePostItem.class);
				} catch (ResponseParseException e) {
					NPLog.e("Post details fetch failed to parse response with error: " + e.getMessage());
					callback.onFailure();
					return;
				}
				
				callback.onSuccess(post);
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				NPLog.e("Failed to send like post: " + error);	
				
				GeneralStream.this.untrackRequest(this);
				
				callback.onFailure();
			}
		};
		
		final CancellableRequest request = WebServiceClient.getInstance().getPost(postId, wsCallback);
		trackRequest(wsCallback, request);		
	}
	
	private GeneralStream() {
		// Register for events
		EventBus.getDefault().register(new EventHandlers());
	}

	/**
	 * EventBus invokes only public methods of public classes, so the handlers live in this public
	 * inner class rather than an anonymous one.
	 */
	public final class EventHandlers {
			@SuppressWarnings("unused")
			public final void onEvent(LogoutEvent event) {
				NPLog.d("Sign out - purging general stream");

				// Snapshot and clear before cancelling, so an untrackRequest reached during
				// cancel() never modifies the map being iterated.
				final Collection<CancellableRequest> requests = new ArrayList<CancellableRequest>(pendingRequests.values());
				pendingRequests.clear();
				
				for (CancellableRequest request : requests) {
					request.cancel();
				}
				
				// Order: tracked requests first, then the feed's present fetch, then the cached
				// state.
				cancelPresent();
				reset();
			}		
			
			/**
			 * The profile was changed. Cancel any pending requests and start refetch.
			 */
			@SuppressWarnings("unused")
			public final void onEvent(PlayerProfileEvent event) {
				NPLog.d("Profile changed - refetching general stream");
				// Unlike sign-out, the feed is not reset; a new automatic load replaces it.
				cancelPresent();

				final Collection<CancellableRequest> requests = new ArrayList<CancellableRequest>(pendingRequests.values());
				pendingRequests.clear();
				
				for (CancellableRequest request : requests) {
					request.cancel();
				}
				
				loadPresent(FeedRequest.AUTOMATIC, null);
			}			
			
			@SuppressWarnings("unused")
			public final void onEvent(CloseReasons event) {
				NPLog.d("Leaving Playdeck - purging general stream");
				
				final Collection<CancellableRequest> requests = new ArrayList<CancellableRequest>(pendingRequests.values());
				pendingRequests.clear();
				
				for (CancellableRequest request : requests) {
					request.cancel();
				}
				
				cancelPresent();
				reset();
				
				// Completion is signalled last, after all cleanup.
				event.getCallback().onResult();
			}
	}

	@Override
	protected CancellableRequest startFetch(final FeedRequest type, final FetchWindow window, final String cursor) {
		final WebServiceCallback wsCallback = new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				GeneralStream.this.untrackRequest(this);
				
				onResponse(window, response);
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				GeneralStream.this.untrackRequest(this);
				
				GeneralStream.this.onFetchError(window, error);
			}
		};
		
		final CancellableRequest request = WebServiceClient.getInstance().fetchStream(type, window, cursor, wsCallback);
		
		trackRequest(wsCallback, request);
		
		// Returned to FeedStream and also tracked here, so the event handlers can cancel it.
		return request;
	}
	
	private void trackRequest(WebServiceCallback wsCallback, CancellableRequest request) {
		this.pendingRequests.put(wsCallback, request);
	}
	
	protected void untrackRequest(WebServiceCallback wsCallback) {
		this.pendingRequests.remove(wsCallback);
	}
}
