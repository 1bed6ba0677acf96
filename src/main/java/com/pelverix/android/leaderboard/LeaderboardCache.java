/*
 * Singleton that fetches leaderboard entries through WebServiceClient and keeps up to ten result
 * lists in an LruCache keyed by the request parameters. initialize must run before getInstance,
 * which otherwise logs an error and returns null. A fetch that misses the cache cancels the
 * previously pending request before starting its own. Parse and network failures both reach the
 * callback as an empty list, never as an error.
 */
package com.pelverix.android.leaderboard;

import android.support.v4.util.LruCache;

import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.network.WebServiceClient;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.CancellableRequest;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardCache {
	/**
	 * Codes are fixed explicitly rather than taken from ordinal.
	 */
	public static enum LeaderboardPeriod {
		DAILY(0), YESTERDAY(1), WEEKLY(2), LAST_WEEK(3), ALL_TIME(4);
		
		private int code;
		
		private LeaderboardPeriod(int code) {
			this.code = code;
		}
		
		public int getValue() {
			return code;
		}
		
	}
	
	public static enum LeaderboardRange {
		TOP(0), BOTTOM(1), AROUND_USER(2);
		
		private int code;
		
		private LeaderboardRange(int code) {
			this.code = code;
		}
		
		public int getValue() {
			return code;
		}
	}

	private static LeaderboardCache instance = null;

	/**
	 * Later calls keep the existing instance and its cache.
	 */
	public static void initialize() {
		if (null != instance) {
			return;
		}
		instance = new LeaderboardCache();
	}
	
	public static LeaderboardCache getInstance() {
		if (null == instance) {
			NPLog.sendErrorToConsoleInAnyCase("Tried to access " + LeaderboardCache.class.getSimpleName() + " without initialize it first");
		}
		
		return instance;
	}

	/**
	 * LruCache counts each entry as size 1 by default, so at most ten lists are kept and the least
	 * recently used key is evicted.
	 */
	private final LruCache<String, List<LeaderboardEntry>> cache = new LruCache<String, List<LeaderboardEntry>>(10);
	private CancellableRequest pendingCall = null;

	private LeaderboardCache() {

	}

	public void fetch(boolean forceRefresh, final int timescope, final LeaderboardPeriod period, final LeaderboardRange range, final int amount, 
			final LeaderboardCallback callback) {
		// Joins every parameter, e.g. timescope 7, WEEKLY, TOP, amount 50 gives 7:WEEKLY:TOP:50,
		// so any differing parameter is a separate entry.
		final String key = timescope + ":" + period.name() + ":" + range.name() + ":" + amount;
		// Serve cached entries unless a refresh is forced
		if (!forceRefresh && null != cache.get(key)) {
			callback.onLeaderboard(cache.get(key));
			return;
		}
		// Only one request is tracked, so a new fetch cancels the previous one even when its
		// parameters differ.
		synchronized (this) {
			if (null != pendingCall) {
				pendingCall.cancel();
				pendingCall = null;
			}
		}

		pendingCall = WebServiceClient.getInstance().fetchLeaderboard(timescope, period, range, amount, new WebServiceCallback() {

			@Override
			public void onSuccess(WebResponse response) {
				pendingCall = null;
				NPLog.d("fetch " + period.name() + ", " + range.name() + " leaderboard with amount " + amount + ", ended successfully.");
				LeaderboardResponse leaderboardResponse;
				try {
					leaderboardResponse = response.getAs(LeaderboardResponse.class);
				} catch (ResponseParseException e) {
					NPLog.e("fetch " + period.name() + ", " + range.name() + " leaderboard with amount " + amount + ", failed to parse with error: " + e.getMessage());
					// The empty list is not cached, so the next call fetches again.
					callback.onLeaderboard(new ArrayList<LeaderboardEntry>());
					return;
				}

				// Entries are copied into a new list; a response without entries caches an empty
				// list, which later counts as a hit.
				List<LeaderboardEntry> leaderboardList = new ArrayList<LeaderboardEntry>();
				if (null != leaderboardResponse.getEntries()) {
					for (LeaderboardResponseEntry entry: leaderboardResponse.getEntries()) {
						leaderboardList.add(entry);
					}
				}
				// Put data in cache according to specified key
				cache.put(key, leaderboardList);
				callback.onLeaderboard(leaderboardList);
			}

			@Override
			public void onFailure(Throwable e, String host, Integer code) {
				pendingCall = null;
				NPLog.e("fetch " + period.name() + ", " + range.name() + " leaderboard with ampunt " + amount +  ", failed with error: " +  e.getMessage());
				// The callback cannot tell this failure from an empty leaderboard.
				callback.onLeaderboard(new ArrayList<LeaderboardEntry>());
			}
		});				
	}

	/**
	 * Any pending request is left running, and its result is stored again when it arrives.
	 */
	public void clear() {		
		cache.evictAll();
	}

	public interface LeaderboardCallback {
		public void onLeaderboard(List<LeaderboardEntry> entries);
	}	
}
