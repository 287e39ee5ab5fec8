/*
 * Replacement for the SmartFox client's entities.SFSRoom (not served by any registry), written from
 * its callers: a room with its id, name and users, as events carry it in an SFSObject.
 */
package sfs2x.client.entities;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SFSRoom implements Room {
    private final int _id;
    private final String _name;
    private final Map<Integer, User> _users = new ConcurrentSkipListMap<>();

    public SFSRoom(int id, String name) {
        _id = id;
        _name = name;
    }

    /**
     * The real client builds a room from an SFSArray with fromSFSArray. This replacement instead
     * reads the SFSObject that toSFSObject writes, with users nested under their ids.
     */
    public static SFSRoom fromSFSObject(ISFSObject data) {
        SFSRoom room = new SFSRoom(data.getInt("id"), data.getUtfString("name"));
        ISFSObject users = data.getSFSObject("users");
        for (String key : users.getKeys()) {
            room.addUser(SFSUser.fromSFSObject(users.getSFSObject(key)));
        }
        return room;
    }

    public ISFSObject toSFSObject() {
        ISFSObject users = new SFSObject();
        for (User user : _users.values()) {
            users.putSFSObject(Integer.toString(user.getId()), ((SFSUser) user).toSFSObject());
        }
        ISFSObject data = new SFSObject();
        data.putInt("id", _id);
        data.putUtfString("name", _name);
        data.putSFSObject("users", users);
        return data;
    }

    public void addUser(User user) {
        _users.put(user.getId(), user);
    }

    public void removeUser(User user) {
        _users.remove(user.getId());
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public User getUserById(int id) {
        return _users.get(id);
    }

    @Override
    public String toString() {
        return "SFSRoom(id=" + _id + ", name=" + _name + ", users=" + _users.size() + ")";
    }
}
