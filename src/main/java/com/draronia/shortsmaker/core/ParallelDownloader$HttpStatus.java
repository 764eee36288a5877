package com.draronia.shortsmaker.core;

import app.ui.StringBuild;

public final class ParallelDownloader$HttpStatus extends Exception {
    public final int code;

    /**
     * Keeps the status code as a field, so callers need not parse the message.
     */
    public ParallelDownloader$HttpStatus(int code) {
        super(StringBuild.withPrefix(code, "HTTP "));
        this.code = code;
    }
}
