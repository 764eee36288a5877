package com.draronia.shortsmaker.core;

final class Pipeline$HwException extends Exception {
    /**
     * The no-argument form always uses the fixed playback message.
     */
    public Pipeline$HwException() {
        super("hardware encoder output did not play back");
    }

    public Pipeline$HwException(String message) {
        super(message);
    }
}
