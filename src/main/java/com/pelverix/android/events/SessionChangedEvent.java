package com.pelverix.android.events;

/**
 * Posted when the session was opened, changed or cleared.
 */
public class SessionChangedEvent {
}
