package com.prirato.core

/**
 * Tracks repeated failed polls per PID and suppresses polling of a PID for a cooldown once it has
 * failed [threshold] times in a row. The clock is injected so the logic can be tested in isolation.
 */
class PidBackoff(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val threshold: Int = 3,
    private val cooldownMs: Long = 30_000,
) {
    init { require(threshold > 0 && cooldownMs > 0) }

    private data class Failure(val count: Int, val retryAt: Long)

    private val failures = LinkedHashMap<Int, Failure>()

    /** Whether [pid] should be polled right now. A PID with no failures, or whose cooldown has elapsed, is always eligible. */
    fun shouldPoll(pid: Int): Boolean {
        val now = clock()
        val f = failures[pid] ?: return true
        return now >= f.retryAt
    }

    fun record(pid: Int, received: Boolean) {
        if (received) {
            failures.remove(pid) // a single response clears the failure history
            return
        }
        val prior = failures[pid]?.count ?: 0
        val n = prior + 1
        failures[pid] = Failure(n, if (n >= threshold) clock() + cooldownMs else Long.MIN_VALUE)
    }

    fun reset() = failures.clear()
}
