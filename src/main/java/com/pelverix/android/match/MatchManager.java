package com.pelverix.android.match;

import de.greenrobot.event.EventBus;

import android.text.TextUtils;

import com.pelverix.android.events.DataChangedEvent;
import com.pelverix.android.events.SessionChangedEvent;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.Backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes methods relevant game Matches management.
 */
public final class MatchManager {

	/**
	 * Created only by initialize(); until then getInstance() logs an error and returns null.
	 */
	private static MatchManager 		instance = null;
	/**
	 * Cache of the last fetched list. parseMatches clears it before parsing, so a failed parse
	 * leaves it empty rather than holding the previous list.
	 */
	private final List<Challenge> 		matches;
	/**
	 * True until a fetch succeeds. Data changes, session changes, archiving and invalidate() set
	 * it again, so the next fetchMatches goes to the server.
	 */
	private boolean 					stale = true;
	/**
	 * Blocks overlapping fetches. Every path that ends a request must reset it, or no later fetch
	 * would start.
	 */
	private boolean 					fetching = false;
	/**
	 * Incremented on every session change, so a response requested under an earlier session is
	 * not applied to the cache.
	 */
	private int 						sessionGeneration = 0;

	/**
	 * Repeated calls keep the first instance.
	 */
	public static void initialize() {
		if (instance != null) {
			return;
		}
				
		instance = new MatchManager();		
	}
	

	public static MatchManager getInstance() {
		if (instance == null) {
			NPLog.sendErrorToConsoleInAnyCase("Tried to access " + MatchManager.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	/**
	 * This interface is used to receive the result of a match operation.
	 */
	public interface ResultCallback<T extends MatchResult<?>> {		
		/**
		 * Called when the operation has finished successfully.
		 */
		void onSuccess(T result);
		
		/**
		 * Called when the operation has ended with an error.
		 */
		void onFailure();
	}		
	
	/**
	 * This interface is used by {@link MatchManager#archiveMatch} to report upon archiving result
	 */
	public interface ArchiveCallback {
		/**
		 * Called when archive completes.
		 * 
		 * @param success True if archiving successful, otherwise false
		 */
		void onResult(boolean success);
	}
	
	private MatchManager() {
		matches = new ArrayList<Challenge>();
		
		// Listen for data and session change events
		EventBus.getDefault().register(new EventListener());
	}

	/**
	 * Subscriber for data and session change events. EventBus invokes only methods of a public class.
	 */
	public final class EventListener {
			@SuppressWarnings("unused")
			public final void onEvent(DataChangedEvent event) {				
				stale = true;
			}
			
			@SuppressWarnings("unused")
			public final void onEvent(SessionChangedEvent event) {
				// New session: drop the previous user's matches and allow a fresh fetch, even if a
				// request from the old session is still outstanding.
				matches.clear();
				stale = true;
				fetching = false;
				sessionGeneration++;
			}
	}

	/**
	 * Fetch all the possible matches for this user
	 *
	 * @param reSync If set to true, will call backend to resync matches list
	 *					otherwise will return cache results
	 * @param callback The callback which will receive a list of matches or error on failure.
	 */
	public void fetchMatches(boolean reSync, final ResultCallback<MatchList> callback) {
		// Cached path: wraps the current list without a server call. The callback is called
		// without a null check here, so it must be non-null.
		if (reSync == false && stale == false) {
			callback.onSuccess(new MatchList(this.matches));	
			return;
		}
		
		// Make sure user is signed in
		if (!Backend.getInstance().getFacade().isSessionValid()) {
			// Signed-out users get a null result through onSuccess, not onFailure.
			callback.onSuccess(null);
			return;
		}
			
		// Only accept first fetch matches request
		if (!this.fetching) {
			// While a fetch is in flight, later calls return without notifying their callback.
			this.fetching = true;
			final int generation = this.sessionGeneration;
		
			WebServiceClient.getInstance().fetchMatches(new WebServiceCallback() {
				
				@Override
				public void onSuccess(WebResponse response) {
					
					NPLog.d("Fetch matches ended successfully.");
					// A response from an earlier session must not fill the current session's cache.
					if (generation != MatchManager.this.sessionGeneration) {
						if (callback != null) {
							callback.onFailure();
						}
						return;
					}
					// On a parse failure stale stays true, so the next call retries.
					if (parseMatches(response) != true) {
						if (callback != null) {
							callback.onFailure();
						}
						
						MatchManager.this.fetching = false;
						return;
					}
					
					if (callback != null) {
						callback.onSuccess(new MatchList(MatchManager.this.matches));
					}
					
					// Only a response that parsed clears stale.
					MatchManager.this.stale = false;
					MatchManager.this.fetching = false;
				}
				
				@Override
				public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
					
					NPLog.d("Failed to fetch matches");
					
					MatchManager.this.fetching = false;
					
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
		}
	}
		
	/**
	 * Create a new match
	 * 
	 * @param userIds List of user ids to create match with
	 * @param type Match type to create
	 * @param tournamentId Id of tournament to play this match against
	 * @param matchName Name for match to be identified by
	 * @param callback Callback to handle creating match result
	 */
	public void createMatch(List<String> userIds, int type, Integer tournamentId, String matchName, final ResultCallback<MatchId> callback) {
		// Make sure user is signed in
		if (!Backend.getInstance().getFacade().isSessionValid()) {
			callback.onFailure();
			return;
		}
		
		WebServiceClient.getInstance().createMatch(userIds, type, tournamentId, matchName, new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				NPLog.d("Match created successfully");				
				
				String id = null;
				try {
					id = response.getString("matchId");
				} catch (ResponseParseException e) {
					NPLog.e("Create matches failed to parse response with error: " + e.getMessage());
					if (callback != null) {
						callback.onFailure();
					}
					
					return;
				}
				
				// Success is reported only for a non-empty id. A missing or empty matchId produces
				// no callback.
				if (callback != null && !TextUtils.isEmpty(id)) {
					callback.onSuccess(new MatchId(id));
				}
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				NPLog.d("Failed to create match");
				
				if (callback != null) {
					callback.onFailure();
				}
			}
		});		
	}
	
	/**
	 * Create a random match.
	 * 
	 * @param type Match type to create
	 * @param callback Callback to handle creating match result
	 */
	public void createRandomMatch(int type, final ResultCallback<MatchId> callback) {
		// Same precondition as createMatch: this check calls the callback unchecked, so it must be
		// non-null.
		if (!Backend.getInstance().getFacade().isSessionValid()) {
			callback.onFailure();
			return;
		}
		
		WebServiceClient.getInstance().findRandomMatch(type, new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				NPLog.d("Random match created successfully");				
				
				String id = null;
				try {
					id = response.getString("matchId");
				} catch (ResponseParseException e) {
					NPLog.e("Create random match failed to parse response with error: " + e.getMessage());
					if (callback != null) {
						callback.onFailure();
					}
					
					return;
				}
				
				if (callback != null && !TextUtils.isEmpty(id)) {
					callback.onSuccess(new MatchId(id));
				}
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				NPLog.d("Failed to create random match");
				
				if (callback != null) {
					callback.onFailure();
				}
			}
		});		
	}
	
	/**
	 * Archive a match.
	 * 
	 * @param matchId Id of match to archive
	 * @param callback Callback to handle results of archive operation
	 */
	public void archiveMatch(int matchId, final ArchiveCallback callback) {
		WebServiceClient.getInstance().archiveMatch(matchId, new WebServiceCallback() {
			
			@Override
			public void onSuccess(WebResponse response) {
				// Archiving changes the list, so the next fetchMatches reloads from the server.
				MatchManager.this.stale = true;
				
				NPLog.d("Match archived successfully");
				if (callback != null) {
					callback.onResult(true);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String errorMessage, Integer statusCode) {
				NPLog.d("Failed to archive match");
				
				if (callback != null) {
					callback.onResult(false);
				}
			}
		});
	}
	
	/**
	 * Invalidates cache and forces a fresh retrieve of Match on the next request.
	 */
	public void invalidate() {
		this.stale = true;
	}
			
	/**
	 * Parses a response with matches and fills the matches in.
	 *
	 * @param response Response to parse.
	 * @return True if success, otherwise false.
	 */
	private boolean parseMatches(WebResponse response) {
		this.matches.clear();
		
		MatchListResponse matchListResponse = null;
		try {
			matchListResponse = response.getAs(MatchListResponse.class);
		} catch (ResponseParseException e) {
			NPLog.e("Fetch matches failed to parse response with error: " + e.getMessage());
			return false;
		}
		
		if (matchListResponse == null || matchListResponse.getMatches() == null) {
			NPLog.e("Fetch matches failed to parse response: no matches");
			return false;
		}
		
		// Fills the shared list that every MatchList returned by this manager is built from.
		for (MatchItem match : matchListResponse.getMatches()) {
			this.matches.add(match);
		}
		
		return true;
	}
}
