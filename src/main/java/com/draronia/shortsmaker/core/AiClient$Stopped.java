package com.draronia.shortsmaker.core;

final class AiClient$Stopped extends AiClient$ApiException {
    /**
     * Package-private, and its message is always the fixed text "stopped".
     */
    public AiClient$Stopped() {
        super("stopped");
    }
}
