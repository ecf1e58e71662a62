/*
 * Stand-in part of the playback engine behind RadioPlayer: a playback session attached to the
 * engine. Its listener counts the state changes of the session, which closing logs.
 */
package unnamed;

public final class PlayerAttachment {
    public final PlayerEngine player;
    public final Session session = new Session();
    public final AttachmentListener listener = (event, data) -> {
        if (event == AttachmentListener.STATE) session.stateChanges++;
    };

    PlayerAttachment(PlayerEngine player) {
        this.player = player;
        player.listeners.addListener(listener);
    }

    public static final class Session {
        private int stateChanges;

        public void close() {
            PlayerLog.info("PlayerAttachment", "Session closed after " + stateChanges + " state changes");
        }
    }
}
