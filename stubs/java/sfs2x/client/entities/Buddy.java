/*
 * Replacement for the SmartFox client's entities.Buddy (not served by any registry), written from
 * its callers: a user on the buddy list.
 */
package sfs2x.client.entities;

public interface Buddy {
    int getId();
}
