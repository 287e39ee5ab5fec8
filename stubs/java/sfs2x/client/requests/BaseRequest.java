/*
 * Replacement for the SmartFox client's requests.BaseRequest (not served by any registry), written
 * from its callers: a request's id and the parameters (sfso) that execute fills; SmartFox.send
 * sends both.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import sfs2x.client.ISmartFox;
import sfs2x.client.exceptions.SFSValidationException;

public abstract class BaseRequest {
    protected ISFSObject sfso = new SFSObject();
    private final int _id;

    public BaseRequest(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }

    public ISFSObject getMessage() {
        return sfso;
    }

    public abstract void validate(ISmartFox smartFox) throws SFSValidationException;

    public abstract void execute(ISmartFox smartFox);
}
