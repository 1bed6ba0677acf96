package com.pelverix.android.open;

/**
 * Marks a type that is written to and read from JSON with Gson.
 */
public interface NPGsonSerializable {
}
