/*
 * Replacement for the SmartFox client's entities.Room (not served by any registry), written from
 * its callers: a room of the server and its users.
 */
package sfs2x.client.entities;

public interface Room {
    int getId();

    /** Null when no user of the room has that id. */
    User getUserById(int id);
}
