/*
 * Finds a working OBD setup by sending 0100 until a reply carries at least four payload bytes,
 * then returns that raw reply. It tries the current setup first, then retries under ATSP0 after a
 * pause, then walks an explicit protocol list. Each stage is reported through a progress key. A
 * first failure whose status is outside the retryable set throws at once, as does running out of
 * protocols.
 */
package com.prirato.core

object EcuDiscovery {
    fun discover(elm: Elm, progress: (String) -> Unit = {}, pause: () -> Unit = { Thread.sleep(300) }): String {
        progress("vehicle-auto")
        var raw = discoverQuery(elm); if (discoverValid(raw)) return raw
        val status = ElmReplies.status(raw, 65)
        // Any other status ends discovery here, with no pause or protocol change.
        if (status !in setOf(
                ReplyStatus.UNABLE_TO_CONNECT,
                ReplyStatus.NO_DATA,
                ReplyStatus.BUS_ERROR,
                ReplyStatus.STOPPED,
                ReplyStatus.EMPTY,
                ReplyStatus.UNRECOGNIZED,
            )
        ) throw EcuUnavailableException(status)
        progress("vehicle-retry")
        pause()
        elm.ask("ATPC")
        if (ElmReplies.status(elm.ask("ATSP0")) == ReplyStatus.ACKNOWLEDGED) {
            raw = discoverQuery(elm)
            if (discoverValid(raw)) return raw
        }
        for (protocol in listOf(6, 7, 8, 9, 3, 4, 5)) {
            val legacy = protocol in 3..5
            progress(if (legacy) "vehicle-legacy-$protocol" else "vehicle-can-$protocol")
            if (legacy) elm.ask("ATPC")
            if (ElmReplies.status(elm.ask("ATTP$protocol")) == ReplyStatus.ACKNOWLEDGED) {
                pause()
                raw = discoverQuery(elm)
                if (discoverValid(raw)) return raw
            }
        }
        elm.ask("ATSP0")
        throw EcuUnavailableException(ElmReplies.status(raw, 65))
    }

    private fun discoverQuery(elm: Elm): String = elm.ask("0100")
    private fun discoverValid(raw: String): Boolean = Obd.payload(raw, 65, 0).size >= 4
}
