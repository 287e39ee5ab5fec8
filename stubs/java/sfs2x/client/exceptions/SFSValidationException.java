/*
 * Replacement for the SmartFox client's exceptions.SFSValidationException (not served by any
 * registry), written from its callers: a request that failed its validation, with each error.
 */
package sfs2x.client.exceptions;

import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.List;

public class SFSValidationException extends SFSException {
    private final List<String> _errors;

    public SFSValidationException(String message, List<String> errors) {
        super(message);
        _errors = errors;
    }

    public List<String> getErrors() {
        return _errors;
    }
}
