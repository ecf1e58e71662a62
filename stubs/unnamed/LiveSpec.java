/*
 * Stand-in part of the playback engine behind RadioPlayer: the live-stream settings of an entry
 * (target offset, speed), made from their builder; the stand-in plays a stream as it comes.
 */
package unnamed;

public final class LiveSpec {
    public LiveSpec(LiveSpecBuilder builder) {
    }
}
