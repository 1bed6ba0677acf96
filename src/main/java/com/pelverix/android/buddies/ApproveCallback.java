/*
 * Handles the server's answer to an approve-buddy call and brings the service's local buddy state
 * in line with it. On success it derives the user's status from the service's shared BuddyModel
 * and pendingOutgoing set, then updates that state. A user with an incoming request moves into a
 * new model. A user with no known status is recorded as pending outgoing. After that the logged-in
 * profile is refetched and the optional ResultCallback gets true. On failure only false is
 * reported.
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

final class ApproveCallback extends WebServiceCallback {

	private final BuddyService service;
	private final String userId;
	private final BuddyService.ResultCallback callback;

	/**
	 * Creates a new callback instance.
	 * @param userId Must not be null.
	 * @param callback If not null, it will be called to indicate the final result.
	 */
	ApproveCallback(BuddyService service, String userId, BuddyService.ResultCallback callback) {

		this.service = service;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	public void onSuccess(WebResponse response) {

		NPLog.d("approve buddy request of user - " + userId + " send successfully.");

		// Checks run in order: buddy list, then incoming requests, then pending outgoing ids. If
		// the model is null, the status stays UNAVAILABLE.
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

		// An APPROVED user or one already pending outgoing needs no local change.
		if (status != BuddyStatus.PENDING_OUTGOING_REQUEST && status != BuddyStatus.APPROVED) {

			if (status == BuddyStatus.UNAVAILABLE) {

				if (pendingOutgoing != null) {

					// This also runs when the model is null, since the status then stays
					// UNAVAILABLE.
					pendingOutgoing.add(userId);
				}
			}
			else if (status == BuddyStatus.PENDING_INCOMING_REQUEST) {

				BuddyEntry entry = buddies.findIncomingRequest(userId);

				if (entry != null) {

					// Both lists are copied and swapped in as a new BuddyModel, so the current
					// model's lists are never changed in place.
					List<BuddyEntry> requests = new ArrayList<BuddyEntry>(buddies.requests);
					requests.remove(entry);

					List<UserDetails> newBuddies = new ArrayList<UserDetails>(buddies.buddies);
					UserDetails details = entry.getUserDetails();
					// The new buddy is rebuilt from the request's details and put at index 0,
					// ahead of existing buddies.
					newBuddies.add(0, new UserDetails(details.getUserId(), details.getUserName(), details.getImageUrl(), details.getCountry()));

					// Add this user to the buddy list
					BuddyModel model = new BuddyModel(requests, newBuddies);
					// setBuddies also posts a BuddiesChangedEvent, so listeners see the new model.
					service.setBuddies(model);
				}
			}

		}

		// Refetch the profile of the logged in user
		UserManager.getInstance().fetchProfile();

		if (callback != null) {
			callback.onComplete(true);
		}
	}

	@Override
	public void onFailure(Throwable error, String response, Integer httpErrorCode) {

		NPLog.d("Failed to send approve buddy request of user - " + userId + ".");

		if (callback != null) {
			callback.onComplete(false);
		}
	}
}
