/*
 * Replacement for the SmartFox client's requests.LoginRequest (not served by any registry), written
 * from its callers: logs a user into a zone; without a zone of its own, the connection's zone.
 */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.Collections;

import sfs2x.client.ISmartFox;
import sfs2x.client.exceptions.SFSValidationException;

public class LoginRequest extends BaseRequest {
    public static final int ID = 1;
    public static final String KEY_ZONE_NAME = "zn";
    public static final String KEY_USER_NAME = "un";
    public static final String KEY_PASSWORD = "pw";
    public static final String KEY_PARAMS = "p";

    private final String _userName;
    private final String _password;
    private final String _zoneName;
    private final ISFSObject _params;

    public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
        super(ID);
        _userName = userName;
        _password = password;
        _zoneName = zoneName;
        _params = params;
    }

    private String zone(ISmartFox smartFox) {
        return _zoneName != null && !_zoneName.isEmpty() ? _zoneName : smartFox.getCurrentZone();
    }

    @Override
    public void validate(ISmartFox smartFox) throws SFSValidationException {
        String zone = zone(smartFox);
        if (zone == null || zone.isEmpty()) {
            throw new SFSValidationException("LoginRequest Error", Collections.singletonList("Missing Zone name"));
        }
    }

    @Override
    public void execute(ISmartFox smartFox) {
        sfso.putUtfString(KEY_ZONE_NAME, zone(smartFox));
        sfso.putUtfString(KEY_USER_NAME, _userName != null ? _userName : "");
        // The password is sent exactly as given, or empty when null; the SmartFox client instead
        // hashes a non-empty password with the session token before sending it.
        sfso.putUtfString(KEY_PASSWORD, _password != null ? _password : "");
        if (_params != null) {
            sfso.putSFSObject(KEY_PARAMS, _params);
        }
    }
}
