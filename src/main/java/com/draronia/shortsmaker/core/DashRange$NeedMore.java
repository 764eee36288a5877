package com.draronia.shortsmaker.core;

public final class DashRange$NeedMore extends Exception {
    public final long needed;

    /**
     * needed also goes into the message, e.g. 4096 gives "need 4096 bytes".
     */
    public DashRange$NeedMore(long needed) {
        super("need " + needed + " bytes");
        this.needed = needed;
    }
}
