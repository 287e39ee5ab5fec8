/*
 * Replacement for SmartFox's SFSDataWrapper (not served by any registry), written from its callers:
 * a value with its type.
 */
package com.smartfoxserver.v2.entities.data;

public class SFSDataWrapper {
    private final SFSDataType _typeId;
    private final Object _object;

    public SFSDataWrapper(SFSDataType typeId, Object object) {
        _typeId = typeId;
        _object = object;
    }

    public SFSDataType getTypeId() {
        return _typeId;
    }

    public Object getObject() {
        return _object;
    }
}
