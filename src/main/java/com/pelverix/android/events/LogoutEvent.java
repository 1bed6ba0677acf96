package com.pelverix.android.events;

/**
 * Posted after the user signed out and the session was cleared.
 */
public class LogoutEvent {
}
