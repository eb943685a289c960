package com.qualerix.utils.exception;

/**
 * Thrown by Reflector when a reflective lookup or call fails.
 */
public class ReflectorException extends Exception {

    public ReflectorException(String message) {
        super(message);
    }

    public ReflectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
