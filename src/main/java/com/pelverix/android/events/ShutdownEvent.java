package com.pelverix.android.events;

/**
 * Posted when a tournament starts: the dashboard closes.
 */
public class ShutdownEvent {

	/**
	 * @return false: the tournament that starts goes on, so the game gets no return-to-game
	 * notification.
	 */
	public boolean shouldReturnToGame() {
		return false;
	}
}
