/*
 * Nests checked failures under one base, ApiException, so a caller can catch every AI failure in
 * one clause, as transcribeWithGemini does, while subclasses such as GroqExhausted add data of
 * their own.
 */
package com.draronia.shortsmaker.core;

/**
 * Holds the AI client's failure types, named AiClient.X by their callers.
 */
public final class AiClient {
    private AiClient() {
    }

    public static class ApiException extends Exception {
        public ApiException(String message) {
            super(message);
        }
    }

    public static class GroqExhausted extends ApiException {
        /**
         * Milliseconds until Groq's hourly audio limit resets; onGroqExhausted adds it to the
         * current time to set how long parts go to Gemini.
         */
        public final long waitMillis;

        public GroqExhausted(String message, long waitMillis) {
            super(message);
            this.waitMillis = waitMillis;
        }
    }

    static final class Stopped extends ApiException {
        public Stopped() {
            super("stopped");
        }
    }

    public static final class TooLargeException extends ApiException {
        public TooLargeException(String message) {
            super(message);
        }
    }
}
