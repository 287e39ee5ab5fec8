/*
 * Replacement for SmartFox's SFSException (not served by any registry), written from its callers:
 * an error raised while an event is handled.
 */
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
    public SFSException(String message) {
        super(message);
    }
}
