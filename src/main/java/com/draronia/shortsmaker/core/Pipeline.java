package com.draronia.shortsmaker.core;

/**
 * Holds the pipeline's hardware-encoder failure type, named Pipeline.HwException by its callers.
 */
public final class Pipeline {
    private Pipeline() {
    }

    static final class HwException extends Exception {
        /**
         * The no-argument form always uses the fixed playback message.
         */
        public HwException() {
            super("hardware encoder output did not play back");
        }

        public HwException(String message) {
            super(message);
        }
    }
}
