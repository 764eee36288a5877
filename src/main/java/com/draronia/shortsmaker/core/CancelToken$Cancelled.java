package com.draronia.shortsmaker.core;

/**
 * Unchecked, so it passes through code that declares no exceptions. runPipeline matches this type
 * to report a user cancel, not a failure.
 */
public class CancelToken$Cancelled extends RuntimeException {
    public CancelToken$Cancelled() {
        super("Cancelled");
    }
}
