package com.draronia.shortsmaker.core;

public final class MediaRunner$Failed extends Exception {
    public final String detail;

    /**
     * detail is never null here; a null argument is stored as "".
     */
    public MediaRunner$Failed(String message, String detail) {
        super(message);
        this.detail = detail == null ? "" : detail;
    }
}
