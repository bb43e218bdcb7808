/*
 * Checked exception signalling too few players; it can be built from a message, a cause, or both,
 * each passed straight to Exception.
 */
package com.brilenia.clubs.exception;

public class NotEnoughPlayersException extends Exception {

    public NotEnoughPlayersException(String message) {
        super(message);
    }

    public NotEnoughPlayersException(Throwable cause) {
        super(cause);
    }

    public NotEnoughPlayersException(String message, Throwable cause) {
        super(message, cause);
    }
}
