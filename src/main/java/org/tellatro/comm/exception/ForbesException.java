/*
 * Lets checked SDK failures travel as unchecked exceptions, keeping the original as the cause.
 */
package org.tellatro.comm.exception;

/**
 * Unchecked wrapper for the channel SDKs' exceptions.
 */
public class ForbesException extends RuntimeException {

    public ForbesException(Throwable cause) {
        super(cause);
    }
}
