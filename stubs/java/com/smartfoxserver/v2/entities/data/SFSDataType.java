/*
 * Replacement for SmartFox's SFSDataType (not served by any registry), written from its callers:
 * the types of an SFSObject's values, under SmartFox's own type ids, which the game's native code
 * sends.
 */
package com.smartfoxserver.v2.entities.data;

public enum SFSDataType {
    NULL(0),
    SHORT(3),
    INT(4),
    UTF_STRING(8),
    INT_ARRAY(12),
    SFS_OBJECT(18);

    private final int _typeID;

    SFSDataType(int typeID) {
        _typeID = typeID;
    }

    public int getTypeID() {
        return _typeID;
    }

    public static SFSDataType fromTypeId(int typeId) {
        for (SFSDataType type : values()) {
            if (type._typeID == typeId) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown typeId for SFSDataType: " + typeId);
    }
}
