/*
 * Stand-in part of the playback engine behind RadioPlayer: names a player, as buffer settings
 * given per player are keyed by that name. DEFAULT is the player with no name of its own.
 */
package unnamed;

public final class PlayerIdentity {
    public static final PlayerIdentity DEFAULT = new PlayerIdentity("");

    public final String name;

    private PlayerIdentity(String name) {
        this.name = name;
    }
}
