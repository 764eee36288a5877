package com.draronia.shortsmaker.core;

/**
 * Holds the cancel signal type, named CancelToken.Cancelled by its callers. The token itself is
 * app.ui.Canceller, whose throwIfCancelled throws it.
 */
public final class CancelToken {
    private CancelToken() {
    }

    /**
     * Unchecked, so it passes through code that declares no exceptions. runPipeline matches this type
     * to report a user cancel, not a failure.
     */
    public static class Cancelled extends RuntimeException {
        public Cancelled() {
            super("Cancelled");
        }
    }
}
