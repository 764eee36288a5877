package com.draronia.shortsmaker.core;

/**
 * Holds the signal the DASH index parsers (CaptionStyles.parseSidxBox, parseWebmIndex) throw when
 * the fetched prefix of a stream is too short.
 */
public final class DashRange {
    private DashRange() {
    }

    public static final class NeedMore extends Exception {
        public final long needed;

        /**
         * needed also goes into the message, e.g. 4096 gives "need 4096 bytes".
         */
        public NeedMore(long needed) {
            super("need " + needed + " bytes");
            this.needed = needed;
        }

        // The parsers count with Int offsets, and Kotlin does not widen Int to Long.
        public NeedMore(int needed) {
            this((long) needed);
        }
    }
}
