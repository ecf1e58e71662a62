/*
 * Stand-in part of the playback engine behind RadioPlayer: the request details of an entry;
 * RadioPlayer gives none (EMPTY).
 */
package unnamed;

public final class RequestInfo {
    public static final RequestInfo EMPTY = new RequestInfo();
}
