package com.pelverix.android.events;

/**
 * Posted when the Nextpeer dashboard appears.
 */
public class AppearEvent {
}
