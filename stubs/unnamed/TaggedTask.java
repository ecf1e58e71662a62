/*
 * Stand-in part of the playback engine behind RadioPlayer: a task on a target, by tag: 11 releases
 * a RadioPlayer's engine, 4 releases an EventCollector.
 */
package unnamed;

import com.brarifen.radio.RadioPlayer;

public final class TaggedTask implements Runnable {
    private final Object target;
    private final byte tag;

    public TaggedTask(Object target, byte tag) {
        this.target = target;
        this.tag = tag;
    }

    @Override
    public void run() {
        switch (tag) {
            case 11: ((RadioPlayer) target).releasePlayer(); break;
            case 4: ((EventCollector) target).release(); break;
            default: throw new IllegalArgumentException("No task " + tag);
        }
    }
}
