package org.eltevia.rhsso.providers.custom.exception;

/**
 * A consent the app did not approve, or an app-token lacking a required field; the error goes back to the client.
 */
public class ConsentException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String error;

    public ConsentException(String error, String message) {
        super(message);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
