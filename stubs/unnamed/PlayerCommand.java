/*
 * Stand-in part of the playback engine behind RadioPlayer: one command to the engine, by tag:
 * 1 play, 2 pause, 3 stop, 4 prepare.
 */
package unnamed;

public final class PlayerCommand implements Runnable {
    private final PlayerEngine engine;
    private final byte tag;

    public PlayerCommand(PlayerEngine engine, byte tag) {
        this.engine = engine;
        this.tag = tag;
    }

    @Override
    public void run() {
        switch (tag) {
            case 1: engine.updatePlayWhenReady(1, true); break;
            case 2: engine.updatePlayWhenReady(1, false); break;
            case 3: engine.stop(); break;
            case 4: engine.prepare(); break;
            default: throw new IllegalArgumentException("No command " + tag);
        }
    }
}
