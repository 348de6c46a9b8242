package ru.zalvolio.okmusic.api;

/**
 * Thrown by an API call when no usable access token is held or the server refuses the one sent.
 * The caller then authenticates and tries again.
 */
public class NotLoggedInException extends Exception {

    public NotLoggedInException(String message) {
        super(message);
    }
}
