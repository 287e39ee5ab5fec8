/*
 * Replacement for SmartFox's ISFSObject (not served by any registry), written from its callers: a
 * map of typed values, which requests and events carry.
 */
package com.smartfoxserver.v2.entities.data;

import java.util.Collection;
import java.util.Set;

public interface ISFSObject {
    void put(String key, SFSDataWrapper wrapper);

    SFSDataWrapper get(String key);

    Set<String> getKeys();

    void putUtfString(String key, String value);

    void putInt(String key, int value);

    void putShort(String key, short value);

    void putIntArray(String key, Collection<Integer> value);

    void putSFSObject(String key, ISFSObject value);

    String getUtfString(String key);

    Integer getInt(String key);

    ISFSObject getSFSObject(String key);
}
