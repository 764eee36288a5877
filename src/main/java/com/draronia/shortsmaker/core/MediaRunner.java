package com.draronia.shortsmaker.core;

/**
 * Holds the media runner's failure type, named MediaRunner.Failed by its callers.
 */
public final class MediaRunner {
    private MediaRunner() {
    }

    public static final class Failed extends Exception {
        public final String detail;

        /**
         * detail is never null here; a null argument is stored as "".
         */
        public Failed(String message, String detail) {
            super(message);
            this.detail = detail == null ? "" : detail;
        }
    }
}
