/*
 * Replacement for the SmartFox client's requests.ExtensionRequest (not served by any registry),
 * written from its callers: a command with its parameters for the zone's extension, which answers
 * with an extensionResponse.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Collections;

import sfs2x.client.ISmartFox;
import sfs2x.client.entities.Room;
import sfs2x.client.exceptions.SFSValidationException;

public class ExtensionRequest extends BaseRequest {
    public static final int ID = 13;
    public static final String KEY_CMD = "c";
    public static final String KEY_PARAMS = "p";
    public static final String KEY_ROOM = "r";

    private final String _extCmd;
    private final ISFSObject _params;
    private final Room _room;

    public ExtensionRequest(String extCmd, ISFSObject params, Room room, boolean useUDP) {
        super(ID);
        _extCmd = extCmd;
        _params = params;
        _room = room;
    }

    @Override
    public void validate(ISmartFox smartFox) throws SFSValidationException {
        if (_extCmd == null || _extCmd.isEmpty()) {
            throw new SFSValidationException("ExtensionCall request error", Collections.singletonList("Missing extension command"));
        }
    }

    @Override
    public void execute(ISmartFox smartFox) {
        sfso.putUtfString(KEY_CMD, _extCmd);
        sfso.putSFSObject(KEY_PARAMS, _params != null ? _params : new SFSObject());
        sfso.putInt(KEY_ROOM, _room != null ? _room.getId() : -1);
    }
}
