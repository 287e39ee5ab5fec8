/*
 * Replacement for the SmartFox client's entities.User (not served by any registry), written from
 * its callers: a user of the server.
 */
package sfs2x.client.entities;

public interface User {
    int getId();

    String getName();
}
