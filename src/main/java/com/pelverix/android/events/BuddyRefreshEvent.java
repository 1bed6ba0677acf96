package com.pelverix.android.events;

/**
 * Asks the buddy service to refresh its buddies.
 */
public class BuddyRefreshEvent {
}
