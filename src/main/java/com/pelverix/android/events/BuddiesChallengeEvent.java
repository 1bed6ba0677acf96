package com.pelverix.android.events;

/**
 * Posted when a buddies match is about to open; the buddies screen reloads.
 */
public class BuddiesChallengeEvent extends EventMessage {
}
