package com.lannetro.tools.helpers;

/**
 * Base of the reference-counted objects. Subclasses count their owners themselves and call
 * release(this) when the last one lets go.
 */
public abstract class ReleasableObject {
    private volatile boolean released;

    protected void release(Object owner) {
        // Only the object itself, passed as owner, marks it released; any other owner is ignored
        // here. The flag is never cleared.
        if (owner == this) {
            released = true;
        }
    }

    public boolean isReleased() {
        return released;
    }
}
