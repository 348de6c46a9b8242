package ru.zalvolio.okmusic.dto;

/**
 * Base of every music API answer. The server reports a failed call with an "error" text in the
 * body instead of the normal fields.
 */
public class Response {

    private String error;

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
