package com.pelverix.android.events;

/**
 * Posted when the gate opens: the loading indicator shows. No answer is expected.
 */
public class ShowLoadingEvent {
}
