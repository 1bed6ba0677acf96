package com.pelverix.android.events;

/**
 * Posted when the buddies model was published; the buddies screen reloads.
 */
public class BuddiesChangedEvent extends EventMessage {
}
