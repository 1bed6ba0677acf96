package com.pelverix.android.events;

/**
 * Base of the events that ask the buddies screen to reload.
 */
public class EventMessage {
}
