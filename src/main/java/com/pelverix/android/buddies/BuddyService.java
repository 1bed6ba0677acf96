package com.pelverix.android.buddies;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import com.pelverix.android.common.ListenerList;
import com.pelverix.android.events.BuddiesChangedEvent;
import com.pelverix.android.events.BuddyRefreshEvent;
import com.pelverix.android.events.SessionChangedEvent;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;
import com.pelverix.android.session.CancellableRequest;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * Implementation for buddy service handler. 
 *
 */
public final class BuddyService {
	
	/**
	 * Callback for receiving notification via when the current buddy status is fetched. 
	 */
	public interface FetchCallback {
		
		/**
		 * Called when the current buddy status is fetched.
		 * @param fetched true on successful fetch
		 */
		void onComplete(boolean fetched);
	}

	/**
	 * Defines a callback for buddy related operations. 
	 */
	public interface ResultCallback {

		/**
		 * Called when a buddy operation is completed.
		 * @param success whether or not the operation was successful
		 */
		void onComplete(boolean success);
	}
	
	/**
	 * Callback to report user search results 
	 */
	public interface SearchCallback {
		/**
		 * Called with the search results, or null on failure.
		 * @param results the found users
		 */
		void onSearchResults(List<UserSearchResult> results);
	}

	/**
	 * Receives the user's buddies, or null when the request or parsing fails. A response that
	 * parses to null never invokes it.
	 */
	public interface BuddiesCallback {
		void onBuddies(List<UserDetails> buddies);
	}

	/**
	 * Callback for getting buddies statuses.
	 */
	public interface StatusesCallback {
		/**
		 * Users with no known relation are left out of the map; it is null only when no ids were
		 * given.
		 */
		void onStatuses(Map<String, BuddyStatus> statuses);
	}

	/**
	 * Indicates the possible statuses that may be returned in response to buddy status calls.
	 */
	public enum BuddyStatus {
		/**
		 * Also stands for users absent from the model; getStatuses never puts this value into its
		 * map.
		 */
		UNAVAILABLE,
		PENDING_INCOMING_REQUEST,
		PENDING_OUTGOING_REQUEST,
		APPROVED,
	}
	
	/**
	 * Ids of the users to whom the logged in user has pending outgoing buddy requests.
	 */
	Set<String> pendingOutgoing = null;
	
	/**
	 * Indicates that the contents of the service are stale and need to be refetched.
	 */
	boolean stale = true;

	/**
	 * Indicates that a fetch operation is already in progress.
	 */
	boolean fetching = false;

	/**
	 * Indicates that the model was successfully fetched.
	 */
	boolean loaded = false;

	/**
	 * Keeps the current buddies model as it was fetched.
	 */
	BuddyModel buddies = null;

	/**
	 * Collection of callbacks from requests to load/refresh the model. 
	 */
	volatile ListenerList<FetchCallback> listeners = new ListenerList<BuddyService.FetchCallback>();

	/**
	 * Created once by init; getInstance logs an error and returns null until then.
	 */
	private static BuddyService instance = null;
	
	private CancellableRequest searchTask = null;

	/**
	 * Repeated calls keep the first instance, so the constructor's event listener is registered
	 * only once.
	 */
	public static void init() {

		if (instance != null) {
			return;
		}

		instance = new BuddyService();
	}

	public static BuddyService getInstance() {

		if (instance == null) {
			NPLog.sendErrorToConsoleInAnyCase("Tried to access " + BuddyService.class.getSimpleName() + " without initialize it first");
		}

		return instance;		
	}
	
	/**
	 * Marks the service as stale its contents will be refetched on the next call.
	 */
	public void markStale() {

		stale = true;
	}

	/**
	 * Provides access to the buddy model.
	 * @return the current buddy model, or null if it was not fetched
	 */
	public BuddyModel getBuddies() {

		return buddies;
	}
	
	private BuddyService() {

		// Listens to refresh and session change events.
		EventBus.getDefault().register(new EventListener(this));
	}

	/**
	 * The service's event subscriber. It is a public class because EventBus can only invoke the
	 * subscriber methods of a public class.
	 */
	public static final class EventListener {

		private final BuddyService service;

		EventListener(BuddyService service) {

			this.service = service;
		}

		public void onEvent(BuddyRefreshEvent event) {

			// Since force is false, a refresh event goes to the server only if the model is
			// stale or not yet loaded.
			service.fetchModel(false, null);
		}

		// A new session returns the service to its never-fetched state, so the next fetchModel
		// asks the server. The outgoing set is cleared in place rather than replaced.
		public void onEvent(SessionChangedEvent event) {

			service.buddies = null;
			service.fetching = false;
			service.loaded = false;
			service.stale = true;

			if (null != service.pendingOutgoing) {
				service.pendingOutgoing.clear();
			}
		}
	}
	
	/**
	 * Sets the logged in user's buddy request status to the given buddy.
	 * The callback is used to signal availability of requests status.
	 * @param userId Id of the user to set buddy request to
	 * @param callback the callback to be used to signal availability of requests status
	 */
	public void requestBuddy(final String userId, final ResultCallback callback) {

		// An empty or null id fails without contacting the server.
		if (TextUtils.isEmpty(userId)) {
			callback.onComplete(false);
			return;
		}

		// The model is fetched first because BuddyRequestCallback works out the user's current
		// status from it.
		fetchModel(false, new FetchCallback() {
			
			@Override
			public void onComplete(final boolean fetched) {
				
				if (fetched) {
					WebServiceClient.getInstance().addBuddy(userId, new BuddyRequestCallback(BuddyService.this, userId, callback));					
					return;
				}
				
				if (callback != null) {
					callback.onComplete(false);
				}
			}
		});					
	}

	/**
	 * Removes the logged in user's buddy status from the given buddy.
	 * The callback is used to signal the completion of the request operation.
	 * @param userId Id of the user to remove
	 * @param status current buddy status of the user
	 * @param callback the callback to be used to after cancelling the buddy request
	 */
	public void removeBuddy(final String userId, final BuddyStatus status, final ResultCallback callback) {

		if (TextUtils.isEmpty(userId)) {
			callback.onComplete(false);
			return;
		}
		
		// The status decides which local list UnbuddyCallback edits, and UNAVAILABLE names none,
		// so the request is refused.
		if (status == BuddyStatus.UNAVAILABLE) {
			callback.onComplete(false);
			return;
		}
		
		fetchModel(false, new FetchCallback() {
			
			@Override
			public void onComplete(final boolean fetched) {
				
				if (fetched) {
					WebServiceClient.getInstance().removeBuddy(userId, new UnbuddyCallback(BuddyService.this, userId, status, callback));					
					return;
				}
				
				if (callback != null) {
					callback.onComplete(false);
				}
			}
		});
	}

	/**
	 * Approves an existing incoming buddy request, which makes the specified user a buddy.
	 * The callback is used to signal the completion of the request operation.
	 * @param userId Id of the user to approve
	 * @param callback callback to use to signal the completion of the request
	 */
	public void approveBuddy(final String userId, final ResultCallback callback) {

		if (TextUtils.isEmpty(userId)) {
			callback.onComplete(false);
			return;
		}

		fetchModel(false, new FetchCallback() {
			
			@Override
			public void onComplete(final boolean fetched) {
				
				if (fetched) {
					WebServiceClient.getInstance().approveBuddy(userId, new ApproveCallback(BuddyService.this, userId, callback));					
					return;
				}
				
				if (callback != null) {
					callback.onComplete(false);
				}
			}
		});					
	}

	/**
	 * Fetches from the backend the buddies list of the given user.
	 */
	public void fetchBuddyList(final String userId, final BuddiesCallback callback) {

		// Unlike the other operations, this neither waits for fetchModel nor touches the cached
		// model.
		WebServiceClient.getInstance().listBuddiesOfUser(userId, new WebServiceCallback() {

			@Override
			public void onSuccess(WebResponse response) {

				NPLog.d("Fetch buddies list of user - " + userId + ", ended successfully.");

				try {
					BuddyListResponse buddyListResponse = null;

					if ((buddyListResponse = response.getAs(BuddyListResponse.class)) != null) {

						callback.onBuddies(buddyListResponse.getBuddies());
					}
				}
				catch (ResponseParseException e) {

					NPLog.e("Fetch buddies list of user - " + userId + ", failed to parse response with error: " + e.getMessage());
					callback.onBuddies(null);
				}
			}

			@Override
			public void onFailure(Throwable error, String response, Integer httpErrorCode) {

				NPLog.d("Failed to fetch buddies list of user - " + userId);
				callback.onBuddies(null);
			}
		});
	}

	/**
	 * Search for users by a given username prefix
	 */
	public void searchUsers(final String username, final SearchCallback callback) {
		
		// An empty prefix reports null, the same as a failed search.
		if (TextUtils.isEmpty(username)) {
			callback.onSearchResults(null);
			return;
		}

		// Any search still held in searchTask is cancelled first, so this service keeps at most
		// one search outstanding.
		if (searchTask != null) {
			searchTask.cancel();
			searchTask = null;
		}
		
		searchTask = WebServiceClient.getInstance().searchUsers(username, new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {

				NPLog.d("search user with prefix - " + username + ", ended successfully.");

				try {
					SearchResponse searchResponse = null;

					if ((searchResponse = response.getAs(SearchResponse.class)) != null) {

						callback.onSearchResults(searchResponse.getResults());
					}
				}
				catch (ResponseParseException e) {

					NPLog.e("search user with prefix - " + username + ", failed to parse response with error: " + e);
					callback.onSearchResults(null);
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String s, Integer httpErrorCode) {
				NPLog.e("search user with prefix - " + username + ", failed with error: " + throwable);
				callback.onSearchResults(null);
			}
		});
	}

	/**
	 * Flags a user with the specified flag id.
	 * @param userId Id of the user to flag.
	 * @param flagId Defines the reason why the user is being flagged.
	 * @param callback Callback for notification when the operation is complete.
	 */
	public void flagUser(final String userId, int flagId, final ResultCallback callback) {

		if (TextUtils.isEmpty(userId)) {
			callback.onComplete(false);
			return;
		}

		WebServiceClient.getInstance().flagUser(userId, flagId, new WebServiceCallback() {

			@Override
			public void onSuccess(WebResponse response) {

				NPLog.d("User (id - " + userId + ") flaged successfully.");

				if (callback != null) {
					callback.onComplete(true);
				}
			}

			@Override
			public void onFailure(Throwable error, String response, Integer httpErrorCode) {

				NPLog.e("flag user (id - " + userId + ") failed with error: " + error.getMessage());

				if (callback != null) {
					callback.onComplete(false);
				}
			}
		});
	}

	/**
	 * Fetches buddy statuses to the given list of users.
	 * @param userIds List of user IDs to fetch statuses for.
	 * @param callback Receives the resulting map of buddy statuses.
	 */
	public void getStatuses(final List<String> userIds, final StatusesCallback callback) {

		// An empty id list reports null, whereas a failed model fetch reports an empty map.
		if (userIds.size() == 0) {
			callback.onStatuses(null);
			return;
		}

		fetchModel(false, new FetchCallback() {

			@Override
			public void onComplete(boolean success) {

				Hashtable<String, BuddyStatus> results = new Hashtable<String, BuddyService.BuddyStatus>();

				// On failure the callback still runs, with the empty map.
				if (success) {

					for (String userId : userIds) {

						BuddyStatus status = BuddyStatus.UNAVAILABLE;
						BuddyModel buddies = BuddyService.this.buddies;
						Set<String> pendingOutgoing = BuddyService.this.pendingOutgoing;

						// Checks run in priority order: buddy, then incoming request, then
						// outgoing request. Without a model every user stays UNAVAILABLE.
						if (buddies != null) {

							if (buddies.findBuddy(userId) != null) {

								status = BuddyStatus.APPROVED;
							}
							else if (buddies.findIncomingRequest(userId) != null) {

								status = BuddyStatus.PENDING_INCOMING_REQUEST;
							}
							else if (pendingOutgoing != null && pendingOutgoing.contains(userId)) {

								status = BuddyStatus.PENDING_OUTGOING_REQUEST;
							}
						}

						if (status != BuddyStatus.UNAVAILABLE) {

							results.put(userId, status);
						}
					}
				}

				callback.onStatuses(results);
			}
		});
	}

	/**
	 * Fetches the current model for the logged in user.
	 * @param force If true, the model will be refetched even if it is not stale 
	 * @param callback If not null, notified when the fetch is complete
	 */
	public void fetchModel(boolean force, FetchCallback callback) {

		NPLog.d("[BuddieService] fetching model force:" + force);
		
		// With the facade disabled there is nothing to fetch. The call succeeds at once and leaves
		// buddies as it was, possibly null.
		if (!Backend.getInstance().getFacade().isSessionValid()) {
			
			stale = false;

			if (callback != null) {
				callback.onComplete(true);
			}

			return;
		}

		// A loaded, fresh model answers immediately unless force is set.
		if (!force && loaded && !stale) {

			if (callback != null) {
				callback.onComplete(true);
			}

			return;
		}

		// The callback is queued before the fetching check, so a caller arriving during a running
		// fetch is notified when that fetch ends.
		if (callback != null) {

			listeners.add(callback);
		}

		if (fetching) {

			// The fetch was already started, ignore this call.
			return;
		}

		if (fetching) {

			NPLog.e("Buddies fetch is already on-going, ignoring call.");
			return;
		}

		NPLog.d("[BuddieService] fetching buddies model from server");
		fetching = true;
		// The old model is dropped while loading, so getBuddies returns null until the fetch
		// succeeds; after a failure it stays null.
		buddies = null;

		// Three independent requests are sent together. Each passes its completer either its
		// parsed list or an exception, including when parsing fails.
		final Task<Object>.TaskCompletionSource buddiesCompleter = Task.create();
		WebServiceClient.getInstance().listBuddies(new WebServiceCallback() {

			@Override
			public void onSuccess(WebResponse response) {

				NPLog.d("Fetch buddies list ended successfully.");

				try {
					final BuddyListResponse buddyListResponse = response.getAs(BuddyListResponse.class);
					if (buddyListResponse != null) {
						buddiesCompleter.setResult(buddyListResponse.getBuddies());
					}
					else {
						buddiesCompleter.setError(new Exception("buddy/list-buddies returned an empty response"));
					}
				}
				catch (ResponseParseException e) {

					NPLog.e("buddy/list-buddies failed to parse response with error: " + e.getMessage());
					buddiesCompleter.setError(e);
				}
			}

			@Override
			public void onFailure(Throwable error, String response, Integer httpErrorCode) {

				NPLog.d("Failed to fetch buddies list with error: " + error);
				buddiesCompleter.setError(new Exception(error));
			}
		});
		final Task<Object> buddiesTask = buddiesCompleter.getTask();

		final Task<Object>.TaskCompletionSource incomingCompleter = Task.create();
		WebServiceClient.getInstance().listIncomingRequests(new WebServiceCallback() {

			@Override
			public void onSuccess(WebResponse response) {

				NPLog.d("Fetch buddies incoming requests list ended successfully.");

				try {
					final RequestList requests = response.getAs(RequestList.class);
					if (requests != null) {
						incomingCompleter.setResult(requests.getRequests());
					}
					else {
						incomingCompleter.setError(new Exception("buddy/list-incoming requests returned an empty response"));
					}
				}
				catch (ResponseParseException e) {

					NPLog.e("buddy/list-incoming requests failed to parse response with error: " + e.getMessage());
					incomingCompleter.setError(e);
				}
			}

			@Override
			public void onFailure(Throwable error, String response, Integer httpErrorCode) {

				NPLog.d("Failed to fetch buddy incoming request list with error: " + error);
				incomingCompleter.setError(new Exception(error));
			}
		});
		final Task<Object> incomingTask = incomingCompleter.getTask();

		final Task<Object>.TaskCompletionSource outgoingCompleter = Task.create();
		WebServiceClient.getInstance().listSentRequests(new WebServiceCallback() {

			@Override
			public void onSuccess(WebResponse response) {

				NPLog.d("Fetch buddies outgoing requests list ended successfully.");

				try {
					final RequestList requests = response.getAs(RequestList.class);
					if (requests != null) {
						outgoingCompleter.setResult(requests.getRequests());
					}
					else {
						outgoingCompleter.setError(new Exception("buddy/list-outgoing requests returned an empty response"));
					}
				}
				catch (ResponseParseException e) {

					NPLog.e("buddy/list-outgoing requests failed to parse response with error: " + e.getMessage());
					outgoingCompleter.setError(e);
				}
			}

			@Override
			public void onFailure(Throwable error, String response, Integer httpErrorCode) {

				NPLog.d("Failed to fetch buddy outgoing request list with error: " + error);
				outgoingCompleter.setError(new Exception(error));
			}
		});
		final Task<Object> outgoingTask = outgoingCompleter.getTask();

		final List<Task<Object>> list = Arrays.asList(buddiesTask, incomingTask, outgoingTask);
		// If any one of the three tasks fails the check below, the whole fetch fails and no
		// partial model is kept.
		Task.whenAll(list).continueWith(new Continuation<Void, Object>() {

			@Override
			public Object then(Task<Void> task) {

				// Check all tasks completed successfully.
				for (Task<Object> nextTask : list) {

					if (nextTask.isFaulted() || nextTask.isCancelled()) {

						// Every queued callback gets false, in reverse index order, and the queue
						// is then emptied so none is notified twice.
						Task.call(new Callable<Void>() {

							@Override
							public Void call() {

								for (int i = listeners.size(); i > 0;) {

									listeners.get(--i).onComplete(false);
								}

								listeners.clear();

								return null;
							}

						}, Task.UI_THREAD_EXECUTOR);					

						// Clearing fetching lets a later fetchModel retry, and clearing loaded
						// makes that call go to the server again.
						fetching = false;
						loaded = false;
						buddies = null;

						return null;
					}
				}

				// We first create the incoming requests.
				final List<BuddyEntry> requests = (List<BuddyEntry>) incomingTask.getResult();

				// Then the actual buddies list.
				final List<UserDetails> buddies = (List<UserDetails>) buddiesTask.getResult();

				// Lastly we take care of the sent requests - all we keep here is a list of ids.
				final BuddyModel model = new BuddyModel(requests, buddies);

				// Outgoing requests are reduced to user ids; entries without user details are
				// skipped.
				final List<BuddyEntry> outgoingRequests = (List<BuddyEntry>) outgoingTask.getResult();

				// When this list is null, the previous contents of pendingOutgoing are kept.
				if (outgoingRequests != null) {

					if (pendingOutgoing == null) {

						// A TreeSet keeps each id once, so duplicate entries collapse.
						pendingOutgoing = new TreeSet<String>();
					}
					else {

						pendingOutgoing.clear();
					}

					for (BuddyEntry entry : outgoingRequests) {

						UserDetails details = null;

						if ((details = entry.getUserDetails()) != null) {

							pendingOutgoing.add(details.getUserId());
						}
					}
				}

				// The model is published, which fires BuddiesChangedEvent, before loaded and stale
				// are set and before the listeners are notified.
				setBuddies(model);
				loaded = true;
				stale = false;

				Task.call(new Callable<Void>() {

					@Override
					public Void call() {

						for (int i = listeners.size(); i > 0;) {

							listeners.get(--i).onComplete(true);
						}

						listeners.clear();

						return null;
					}

				}, Task.UI_THREAD_EXECUTOR);

				fetching = false;

				return null;				
			}
		});
	}

	/**
	 * Package-private so the request callbacks can publish edited models; every call fires
	 * BuddiesChangedEvent, even when the value is unchanged.
	 */
	final void setBuddies(BuddyModel value) {

		buddies = value;

		EventBus.getDefault().post(new BuddiesChangedEvent());
	}
}
