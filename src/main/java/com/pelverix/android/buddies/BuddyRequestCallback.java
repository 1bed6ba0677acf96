/*
 * Completes a send-buddy-request call to the server. On success it reads the user's status from
 * the service's BuddyModel and pendingOutgoing set and adjusts that shared state to match. An
 * unknown user is added to pendingOutgoing. A user who had already sent an incoming request
 * becomes a buddy in a replacement model. Buddies and already-pending users are left as they are.
 * The profile is then refetched and the optional ResultCallback reports the outcome, with false on
 * failure.
 */
package com.pelverix.android.buddies;

import com.pelverix.android.buddies.BuddyService.BuddyStatus;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session2.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class BuddyRequestCallback extends WebServiceCallback {

	private final BuddyService service;
	private final String userId;
	private final BuddyService.ResultCallback callback;

	/**
	 * Creates a new callback instance.
	 * @param userId Must not be null.
	 * @param callback If not null, it will be called to indicate the final result.
	 */
	BuddyRequestCallback(BuddyService service, String userId, BuddyService.ResultCallback callback) {

		this.service = service;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	public void onSuccess(WebResponse response) {

		NPLog.d("Buddy request to user - " + userId + " send successfully.");

		// Status defaults to UNAVAILABLE and stays so while the model is null; buddies take
		// precedence over incoming requests, then outgoing ids.
		BuddyService.BuddyStatus status = BuddyStatus.UNAVAILABLE;
		BuddyModel buddies = service.buddies;
		Set<String> pendingOutgoing = service.pendingOutgoing;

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

		if (status != BuddyStatus.PENDING_OUTGOING_REQUEST && status != BuddyStatus.APPROVED) {

			if (status == BuddyStatus.UNAVAILABLE) {

				if (pendingOutgoing != null) {

					// A request sent to someone not yet linked simply becomes a pending outgoing
					// id.
					pendingOutgoing.add(userId);
				}
			}
			else if (status == BuddyStatus.PENDING_INCOMING_REQUEST) {

				BuddyEntry entry = buddies.findIncomingRequest(userId);

				if (entry != null) {

					// Requesting a user who already asked you removes their incoming entry and
					// promotes them, via copied lists.
					List<BuddyEntry> requests = new ArrayList<BuddyEntry>(buddies.requests);
					requests.remove(entry);

					List<UserDetails> newBuddies = new ArrayList<UserDetails>(buddies.buddies);
					UserDetails details = entry.getUserDetails();
					// The buddy is inserted at the front as a fresh UserDetails copy.
					newBuddies.add(0, new UserDetails(details.getUserId(), details.getUserName(), details.getImageUrl(), details.getCountry()));

					BuddyModel model = new BuddyModel(requests, newBuddies);
					service.setBuddies(model);
				}
			}

		}

		// Refetch the profile of the logged in user
		UserManager.getInstance().fetchProfile();

		// Called with true once the local state change and profile refetch have been started.
		if (callback != null) {
			callback.onComplete(true);
		}
	}

	@Override
	public void onFailure(Throwable error, String response, Integer httpErrorCode) {

		NPLog.d("Failed to send buddy request to user - " + userId + ".");

		if (callback != null) {
			callback.onComplete(false);
		}
	}	
}
