package com.pelverix.android.events;

/**
 * Posted when the server refused the session's authorization and the user was signed out.
 */
public class SignedOutEvent {
}
