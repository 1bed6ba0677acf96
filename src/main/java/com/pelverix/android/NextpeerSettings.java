package com.pelverix.android;

import android.annotation.SuppressLint;

/**
 * The settings holder for NextPeer SDK.
 */
@SuppressLint("RtlHardcoded")
public final class NextpeerSettings {
    /**
     * The notification style.
     */
	public enum NextpeerRankingDisplayStyle {
		LIST, 
		SOLO 
	}
	
	/**
	 * Display alignment of the notification
	 */
	public enum NextpeerRankingDisplayAlignment {
		/** Notification is displayed horizontally */
		HORIZONTAL, 
		/** Notification is displayed vertically */
		VERTICAL
	}
	
    /**
     * Display position of the notification
     */
	public enum NextpeerRankingDisplayPosition {
		/** Notification displays at the top of the screen */
		TOP, 
		/** Notification displays at the bottom of the screen */
		BOTTOM,
		/** Notification displays at the top left of the screen */
		TOP_LEFT,
		/** Notification displays at the bottom left of the screen */
		BOTTOM_LEFT,
		/** Notification displays at the top right of the screen */
		TOP_RIGHT,
		/** Notification displays at the bottom right of the screen */
		BOTTOM_RIGHT,
		/** Notification displays at the right of the screen */
		RIGHT,
		/** Notification displays at the left of the screen */
		LEFT,
	}

    /**
     * The status bar stays hidden unless a caller sets this to true.
     */
    public boolean shouldShowStatusBar = false;

    /** The display position of NextPeer's notifications */
    public NextpeerRankingDisplayPosition inGameNotificationPosition;
    /** The display style of NextPeer's notification */
    public NextpeerRankingDisplayStyle inGameNotificationStyle;
    /** The display alignment for these notifications */
    public NextpeerRankingDisplayAlignment inGameNotificationAlignment;
    
    /**
     * Defaults are TOP position, LIST style and HORIZONTAL alignment. All fields are public and
     * mutable, so callers change them after construction. Nothing here stops a field from being
     * set to null.
     */
    public NextpeerSettings() {
    	// Set default values
    	this.inGameNotificationPosition = NextpeerRankingDisplayPosition.TOP;
    	this.inGameNotificationStyle = NextpeerRankingDisplayStyle.LIST;
    	this.inGameNotificationAlignment = NextpeerRankingDisplayAlignment.HORIZONTAL;
    	
    }
}
