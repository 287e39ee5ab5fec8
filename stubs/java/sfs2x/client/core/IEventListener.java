/*
 * Replacement for the SmartFox client's core.IEventListener (not served by any registry), written
 * from its callers: takes the events of the types it was added for.
 */
package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

public interface IEventListener {
    void dispatch(BaseEvent event) throws SFSException;
}
