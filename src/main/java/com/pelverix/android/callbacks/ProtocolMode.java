package com.pelverix.android.callbacks;

/**
 * This enumerator represents the protocol mode during the game.
 */
public enum ProtocolMode {

    /**
     * The game runs in synchronized mode.
     */
    NPSyncMode(0),
    
    /**
     * The game runs in hybrid mode.
     */
    NPHybridMode(1),
    
    /**
     * The game runs in asynchronized mode.
     */
    NPAsyncMode(2),
    
    /**
     * An unsupported mode.
     */
    Unsupported(Integer.MAX_VALUE);
    
    private int value;
    
    ProtocolMode(int value) {
        this.value = value;
    }
    
    /**
     * Create a ProtocolMode instance from an integer.
     * @param value The protocol mode value.
     * @return An enumerator for the given integer, or Unsupported if none matches.
     */
    public static ProtocolMode fromValue(int value) {
        // The scan also covers Unsupported, so an input of Integer.MAX_VALUE matches that constant
        // here rather than falling through.
        for (ProtocolMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        
        // Any other integer, for example 3 or -1, maps to Unsupported instead of throwing.
        return Unsupported;
    }
}
