package com.pelverix.android.events;

/**
 * Posted when the current player's profile changed.
 */
public class PlayerProfileEvent {
}
