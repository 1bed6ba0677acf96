package com.pelverix.android.feed;

import com.pelverix.android.events.CloseReasons;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.events.PlayerProfileEvent;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.CancellableRequest;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * A wrapper singleton object for managing the "My Posts" stream.
 */
public final class MyStream extends FeedStream {

	/**
	 * Created lazily by liveObservers() with double-checked locking on MyStream.class.
	 */
	private static volatile MyStream instance = null;
		
	/**
	 * Callback for reporting the result of the create post action.
	 */
	public interface CreatePostCallback {
	
		/**
		 * Called upon post creation completion and with Post saved on server.
		 */
		void onSuccess();
		
		/**
		 * Called upon post creation request failing to run on remote server.
		 */
		void onFailure();
	}

	public static MyStream liveObservers() {
		if (instance == null) {
			synchronized (MyStream.class) {
				if (instance == null) {
					instance = new MyStream();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Creates a new post to add to My Posts stream. This will also invalidate the {@link MyStream}
	 * and {@link GeneralStream} streams.
	 * 
	 * @param postText String describing the post itself
	 * @param postImage {@link File} of post image.
	 * @param callback Callback reporting the result of the operation.
	 */
	public void createPost(String postText, File postImage, final CreatePostCallback callback) {
		WebServiceClient.getInstance().addStreamPost(postText, postImage, new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				
				NPLog.d("Post sent successfuly");
				
				// A new post shows up in both streams, so both are invalidated, and only on
				// success.
				MyStream.liveObservers().invalidate();
				GeneralStream.liveObservers().invalidate();
				
				// callback may be null; both outcomes check it.
				if (callback != null) {
					callback.onSuccess();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				NPLog.e("Failed to create post: " + error);	
				
				if (callback != null) {
					callback.onFailure();
				}
			}
		});		
	}
	
	private MyStream() {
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
				NPLog.d("Sign out - purging my stream");
				cancelPresent();
				reset();
			}		
			
			/**
			 * The profile was changed. Cancel any pending requests and start refetch.
			 */
			@SuppressWarnings("unused")
			public final void onEvent(PlayerProfileEvent event) {
				NPLog.d("Profile changed - refetching my stream");
				// Cancel the current fetch, then reload automatically. The stream is not reset,
				// unlike on sign-out.
				cancelPresent();
				loadPresent(FeedRequest.AUTOMATIC, null);
			}			
			
			@SuppressWarnings("unused")
			public final void onEvent(CloseReasons event) {
				NPLog.d("Leaving Playdeck - purging my stream");
				cancelPresent();
				reset();
				
				// Completion is signalled only after the purge.
				event.getCallback().onResult();
			}
	}
	
	@Override
	protected CancellableRequest startFetch(final FeedRequest type, final FetchWindow window, final String cursor) {
		// Fetches here are not tracked in a map. The event handlers only call cancelPresent().
		return WebServiceClient.getInstance().fetchMyStream(type, window, cursor, new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				onResponse(window, response);
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				onFetchError(window, error);
			}
		});
	}
}
