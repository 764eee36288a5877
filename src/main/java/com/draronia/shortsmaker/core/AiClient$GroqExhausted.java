package com.draronia.shortsmaker.core;

public class AiClient$GroqExhausted extends AiClient$ApiException {
    public final long waitMillis;

    /**
     * Carries waitMillis next to the message; this class never reads or checks it.
     */
    public AiClient$GroqExhausted(String message, long waitMillis) {
        super(message);
        this.waitMillis = waitMillis;
    }
}
