package com.pelverix.android.events;

/**
 * Posted when the gate closes: the loading indicator hides. No answer is expected.
 */
public class HideLoadingEvent {
}
