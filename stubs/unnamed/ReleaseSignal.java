/*
 * Stand-in part of the playback engine behind RadioPlayer: the playback thread's answer to
 * release; the engine waits a bounded time for it.
 */
package unnamed;

public final class ReleaseSignal {
    private int signalled;

    /** signalled: 0 until the playback thread answers. */
    public ReleaseSignal(int signalled) {
        this.signalled = signalled;
    }

    synchronized void signal() {
        signalled = 1;
        notifyAll();
    }

    /** Waits up to timeoutMs; true once signalled. */
    public synchronized boolean await(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        while (signalled == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            try {
                wait(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return signalled != 0;
    }
}
