/*
 * Stand-in part of the playback engine behind RadioPlayer: state checks.
 */
package unnamed;

public final class Checks {
    private Checks() {
    }

    public static void checkState(boolean state) {
        if (!state) throw new IllegalStateException();
    }

    public static void checkWithMessage(String message, boolean state) {
        if (!state) throw new IllegalStateException(message);
    }
}
