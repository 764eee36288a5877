package com.draronia.shortsmaker.core;

public final class AiClient$TooLargeException extends AiClient$ApiException {
    /**
     * A final subtype, so callers can catch it apart from other ApiExceptions.
     */
    public AiClient$TooLargeException(String message) {
        super(message);
    }
}
