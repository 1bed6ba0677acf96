package com.pelverix.android.events;

/**
 * Posted when the user's data changed, so that cached matches are fetched again.
 */
public class DataChangedEvent {
}
