/*
 * Replacement for SmartFox's SFSObject (not served by any registry), written from its callers: a
 * map of typed values, kept in the order they were put, and written to and read from a stream in a
 * binary form of this replacement's own (a value's key, its type id, then the value).
 */
package com.smartfoxserver.v2.entities.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SFSObject implements ISFSObject {
    private final Map<String, SFSDataWrapper> _data = new LinkedHashMap<>();

    @Override
    public synchronized void put(String key, SFSDataWrapper wrapper) {
        _data.put(key, wrapper);
    }

    @Override
    public synchronized SFSDataWrapper get(String key) {
        return _data.get(key);
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new LinkedHashMap<>(_data).keySet();
    }

    @Override
    public void putUtfString(String key, String value) {
        put(key, new SFSDataWrapper(SFSDataType.UTF_STRING, value));
    }

    @Override
    public void putInt(String key, int value) {
        put(key, new SFSDataWrapper(SFSDataType.INT, value));
    }

    @Override
    public void putShort(String key, short value) {
        put(key, new SFSDataWrapper(SFSDataType.SHORT, value));
    }

    @Override
    public void putIntArray(String key, Collection<Integer> value) {
        put(key, new SFSDataWrapper(SFSDataType.INT_ARRAY, value));
    }

    @Override
    public void putSFSObject(String key, ISFSObject value) {
        put(key, new SFSDataWrapper(SFSDataType.SFS_OBJECT, value));
    }

    @Override
    public String getUtfString(String key) {
        return (String) value(key);
    }

    @Override
    public Integer getInt(String key) {
        return (Integer) value(key);
    }

    @Override
    public ISFSObject getSFSObject(String key) {
        return (ISFSObject) value(key);
    }

    private Object value(String key) {
        SFSDataWrapper wrapper = get(key);
        return wrapper != null ? wrapper.getObject() : null;
    }

    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(_data.size());
        for (Map.Entry<String, SFSDataWrapper> entry : _data.entrySet()) {
            SFSDataType type = entry.getValue().getTypeId();
            Object value = entry.getValue().getObject();
            out.writeUTF(entry.getKey());
            out.writeByte(type.getTypeID());
            // Only the six types of SFSDataType are handled. The real SFSObject also holds
            // booleans, longs, doubles, byte arrays, SFSArrays and more, and this replacement can
            // neither put, write nor read any of them.
            switch (type) {
                case SHORT: out.writeShort(((Number) value).shortValue()); break;
                case INT: out.writeInt(((Number) value).intValue()); break;
                case UTF_STRING: out.writeUTF((String) value); break;
                case INT_ARRAY:
                    Collection<?> values = (Collection<?>) value;
                    out.writeInt(values.size());
                    for (Object item : values) {
                        out.writeInt(((Number) item).intValue());
                    }
                    break;
                case SFS_OBJECT: ((SFSObject) value).writeTo(out); break;
                default: break;
            }
        }
    }

    public static SFSObject readFrom(DataInputStream in) throws IOException {
        SFSObject object = new SFSObject();
        int size = in.readUnsignedShort();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            SFSDataType type = SFSDataType.fromTypeId(in.readUnsignedByte());
            Object value = null;
            switch (type) {
                case SHORT: value = in.readShort(); break;
                case INT: value = in.readInt(); break;
                case UTF_STRING: value = in.readUTF(); break;
                case INT_ARRAY:
                    List<Integer> values = new ArrayList<>();
                    for (int count = in.readInt(); count > 0; count--) {
                        values.add(in.readInt());
                    }
                    value = values;
                    break;
                case SFS_OBJECT: value = readFrom(in); break;
                default: break;
            }
            object.put(key, new SFSDataWrapper(type, value));
        }
        return object;
    }

    /** The contents, as {key=value, ...}. */
    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, SFSDataWrapper> entry : _data.entrySet()) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(entry.getKey()).append('=').append(entry.getValue().getObject());
        }
        return text.append('}').toString();
    }
}
