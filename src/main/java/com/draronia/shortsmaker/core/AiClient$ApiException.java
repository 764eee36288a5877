package com.draronia.shortsmaker.core;

/**
 * Base type for the AI client's failures; the subtypes below mark specific cases.
 */
public class AiClient$ApiException extends Exception {
    public AiClient$ApiException(String message) {
        super(message);
    }
}
