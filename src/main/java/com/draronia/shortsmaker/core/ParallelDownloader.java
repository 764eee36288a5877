package com.draronia.shortsmaker.core;

import app.ui.StringBuild;

/**
 * Holds the HTTP status failure of the range downloader (HeaderUtils.downloadRanges), which the
 * audio race tells apart from other errors (403: fetch a fresh link).
 */
public final class ParallelDownloader {
    private ParallelDownloader() {
    }

    public static final class HttpStatus extends Exception {
        public final int code;

        /**
         * Keeps the status code as a field, so callers need not parse the message.
         */
        public HttpStatus(int code) {
            super(StringBuild.withPrefix(code, "HTTP "));
            this.code = code;
        }
    }
}
