/*
 * Replacement for the SmartFox client's core.BaseEvent (not served by any registry), written from
 * its callers: an event's type and arguments.
 */
package sfs2x.client.core;

import java.util.Map;

public class BaseEvent {
    private final String _type;
    private final Map<String, Object> _arguments;

    public BaseEvent(String type, Map<String, Object> arguments) {
        _type = type;
        _arguments = arguments;
    }

    public String getType() {
        return _type;
    }

    public Map<String, Object> getArguments() {
        return _arguments;
    }
}
