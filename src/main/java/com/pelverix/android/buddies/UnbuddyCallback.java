package com.pelverix.android.buddies;

import com.pelverix.android.buddies.BuddyService.BuddyStatus;
import com.pelverix.android.network.WebResponse;
import com.pelverix.android.network.WebServiceCallback;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session2.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a successful unbuddy reply to the cache. It uses the status the caller passed, not one
 * read from the model.
 */
final class UnbuddyCallback extends WebServiceCallback {

	private final BuddyService service;
	private final String userId;
	private final BuddyService.BuddyStatus status;
	private final BuddyService.ResultCallback callback;

	/**
	 * Creates a new callback instance.
	 * @param userId Must not be null.
	 * @param callback If not null, it will be called to indicate the final result.
	 */
	UnbuddyCallback(BuddyService service, String userId, BuddyService.BuddyStatus status, BuddyService.ResultCallback callback) {

		this.service = service;
		this.userId = userId;
		this.status = status;
		this.callback = callback;
	}

	@Override
	public void onSuccess(WebResponse response) {

		NPLog.d("unbuddy request to user - " + userId + " send successfully.");

		// Refetch the profile of the logged in user
		UserManager.getInstance().fetchProfile();

		// An outgoing request lives only in pendingOutgoing, so the model is not replaced and no
		// BuddiesChangedEvent fires.
		if (status == BuddyStatus.PENDING_OUTGOING_REQUEST) {

			// Just remove this pending user from the outgoing requests list.
			if (service.pendingOutgoing != null) {

				service.pendingOutgoing.remove(userId);
			}
		}
		else {

			// For any other status, both lists are copied and the user is removed from the one
			// that matches the status. A new model is published even if nothing was removed.
			List<UserDetails> buddies = new ArrayList<UserDetails>(service.buddies.buddies);
			List<BuddyEntry> requests = new ArrayList<BuddyEntry>(service.buddies.requests);

			if (status == BuddyStatus.APPROVED) {

				// Remove the user from the buddies list.
				UserDetails details = service.buddies.findBuddy(userId);

				if (details != null) {

					buddies.remove(details);
				}
			}
			else if (status == BuddyStatus.PENDING_INCOMING_REQUEST) {

				// Remove the buddy entry from the incoming requests queue.
				BuddyEntry entry = service.buddies.findIncomingRequest(userId);

				if (entry != null) {

					requests.remove(entry);
				}
			}

			BuddyModel model = new BuddyModel(requests, buddies);
			service.setBuddies(model);
		}

		if (callback != null) {
			callback.onComplete(true);
		}
	}

	@Override
	public void onFailure(Throwable error, String response, Integer httpErrorCode) {

		NPLog.d("Failed to send unbuddy request to user - " + userId + ".");

		if (callback != null) {
			callback.onComplete(false);
		}
	}
}
