package com.pelverix.android.events;

/**
 * Posted when the user is ready, so that the push service can bind.
 */
public class UserReadyEvent {
}
