/*
 * Replacement for the SmartFox client's entities.SFSUser (not served by any registry), written from
 * its callers: a user with its id and name, as events carry it in an SFSObject.
 */
package sfs2x.client.entities;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

public class SFSUser implements User {
    private final int _id;
    private final String _name;

    public SFSUser(int id, String name) {
        _id = id;
        _name = name;
    }

    public static SFSUser fromSFSObject(ISFSObject data) {
        return new SFSUser(data.getInt("id"), data.getUtfString("name"));
    }

    public ISFSObject toSFSObject() {
        ISFSObject data = new SFSObject();
        data.putInt("id", _id);
        data.putUtfString("name", _name);
        return data;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return "SFSUser(id=" + _id + ", name=" + _name + ")";
    }
}
