/*
 * Runs a read-only adapter session over a Transport: every ask must pass Obd.safe, and any
 * transport error marks the session failed and closes it for good. initialize resets the adapter
 * and requires ATE0 and ATH0 to be acknowledged. It keeps the current protocol or falls back to
 * ATSP0, records rejected optional settings as warnings, and stores the ATI reply as identity.
 */
package com.prirato.core

import java.util.concurrent.atomic.AtomicBoolean

/** Read-only ELM327 session. */
class Elm(private val transport: Transport) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val warningList = mutableListOf<String>()
    /**
     * Once set, ask rejects every command, so a new Elm is needed after any error.
     */
    @Volatile private var failed = false

    val warnings: List<String> get() = warningList
    var identity: String? = null
        private set
    @Volatile var lastReplyNanos: Long = 0
        private set

    val isOpen: Boolean get() = !closed.get() && !failed

    @Synchronized
    fun ask(command: String): String {
        require(Obd.safe(command)) { "Read-only command policy" }
        check(!closed.get() && !failed) { "ELM session ended; reconnect adapter" }
        return try {
            transport.exchange(command).also { lastReplyNanos = System.nanoTime() }
        } catch (e: Exception) {
            failed = true
            close()
            throw e
        }
    }

    fun initialize(): String {
        try {
            ask("ATZ")
            for (command in listOf("ATE0", "ATH0")) {
                val raw = ask(command)
                check(ElmReplies.status(raw) == ReplyStatus.ACKNOWLEDGED) {
                    "ELM setup rejected $command: ${ElmReplies.status(raw)}"
                }
            }
            val previous = ask("ATDPN").trim().uppercase()
            // A reply such as A6 keeps the current protocol; any other reply, including an empty
            // one, sends ATSP0.
            if (!previous.matches(Regex("A[1-9]"))) {
                val raw = ask("ATSP0")
                check(ElmReplies.status(raw) == ReplyStatus.ACKNOWLEDGED) { "ELM auto protocol setup rejected" }
            }
            for (command in listOf("ATL0", "ATS1")) {
                if (ElmReplies.status(ask(command)) != ReplyStatus.ACKNOWLEDGED)
                    warningList += "$command unsupported; compatible parsing enabled"
            }
            val id = ask("ATI").trim()
            identity = id
            return id
        } catch (e: Exception) {
            failed = true
            close()
            throw e
        }
    }

    override fun close() {
        // getAndSet lets transport.close run at most once, even when failure handling and a caller
        // both close.
        if (!closed.getAndSet(true)) {
            try {
                transport.close()
            } catch (e: Exception) {
                // Closing is best effort.
            }
        }
    }
}
