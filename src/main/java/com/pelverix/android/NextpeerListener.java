package com.pelverix.android;

/**
 * A Nextpeer callback listener for Nextpeer's events.
 * <code>NextpeerListener</code> must be passed as part of the configuration for <code>Nextpeer.initialize()</code> method
 * @see Nextpeer
 */
public abstract class NextpeerListener {
	/**
	 * Called when Nextpeer have appeared. Called immediately before Nextpeer slide user interface onto the screen.
	 */
	public void onNextpeerAppear(){};
	
	/**
	 * Called when Nextpeer have disappeared. Called immediately before Nextpeer slide user interface out of the screen.
	 */
	public void onNextpeerDisappear(){};
	
	/**
	 * Called when Nextpeer have completely returned to the game
	 */
	public void onNextpeerReturnToGame(){};

	/**
	 * Called when the tournament start. Called immediately before Nextpeer slide user interface out of the screen.
	 * @param tournamentStartData The active tournament info
	 * @see NextpeerTournamentStartData
	 */
	public abstract void onTournamentStart(final NextpeerTournamentStartData tournamentStartData);
	
	/**
	 * Called by Nextpeer when a tournament has ended.
	 * @param tournamentEndData The tournament result
	 * @see NextpeerTournamentEndData
	 */
	public abstract void onTournamentEnd(final NextpeerTournamentEndData tournamentEndData);
	
	/**
	 * Called when a player has sent a custom message
	 * @param tournamentCustomMessage The message sent
	 * @see NextpeerTournamentCustomMessage
	 */
	public void onReceiveTournamentCustomMessage(final NextpeerTournamentCustomMessage tournamentCustomMessage){};
	

	/**
	 * Called when an unreliable message was received from one of the other players in the tournament
	 * @param tournamentCustomMessage The message sent
	 * @see NextpeerTournamentCustomMessage
	 */
	public void onReceiveUnreliableTournamentCustomMessage(final NextpeerTournamentCustomMessage tournamentCustomMessage){};
	
	/**
	 * Called by Nextpeer to report to the game the differences between the tournaments status in the game client 
	 * and the tournaments status on Nextpeer cloud.
	 * @param nextpeerTournamentStatusInfo The status info
	 * @see NextpeerTournamentStatusInfo
	 */
	public void onReceiveTournamentStatus(final NextpeerTournamentStatusInfo nextpeerTournamentStatusInfo){};
	
	/**
	 * Called by Nextpeer on all the other clients in the room when one of the clients fires a synchronized event.
	 * @param eventName The name of the event that was fired
	 * @param nextpeerSynchronizedEventFire The event's payload sent by a player within the room
	 */	
	public void onReceiveSynchronizedEvent(final String eventName, final NextpeerSynchronizedEventFire nextpeerSynchronizedEventFire){};
	
	/**
	 * Called by Nextpeer when a tournament appears in the active tournaments list and the user tries to enter it. <br/>
     * This callback should contact the game's server or check locally if user meets the conditions to join the
     * specific tournament. If user is allowed to join this tournament - returns <code>true</code>.
     * In any other case, <code>false</code> should be returned and an error message should be stored in a local variable,
     * to be sent back from the <code>onNotSupportsTournamentMessageWithId(tournamentId)</code> callback method.
     * @param tournamentId The tournament's ID
     * @return <code>true</code> if user is allowed to enter - <code>false</code> otherwise. 
	 */
	public boolean onSupportsTournament(final String tournamentId){return true;};
	
	
	/**
	 * A method which is called only if <code>onSupportsTournament()</code> has returned <code>false</code> -
	 * which means the current user is not allowed to enter this tournament.
	 * This method should be used to describe what is the reason this user can't join this tournament.
	 * @param tournamentId The tournament's Id
	 * @return a description text - can be <code>null</code>. The returned string should be safe for display to the user
	 */
	public String onNotSupportsTournamentMessageWithId(final String tournamentId) {return null;};
}
