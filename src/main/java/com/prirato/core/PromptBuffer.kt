/*
 * Collects an ELM adapter's reply bytes across feed calls until the '>' prompt, then returns the
 * text once; afterwards feed throws, so each command needs a new buffer.
 */
package com.prirato.core

class PromptBuffer(private val maximum: Int = 32768) {
    private val text = StringBuilder()
    private var finished = false

    // Accumulates bytes until the ELM '>' prompt; returns the full response then, null otherwise.
    fun feed(bytes: ByteArray, count: Int = bytes.size): String? {
        require(count in 0..bytes.size)
        check(!finished) { "Response already complete" }
        for (i in 0 until count) {
            // Masking gives 0-255, so each byte maps to exactly one char with no multi-byte
            // decoding.
            val value = bytes[i].toInt() and 0xff
            when {
                value == 0 -> Unit
                value != 0x3e -> {
                    // Checked before appending, so stored text never exceeds maximum; the prompt
                    // itself is never stored.
                    check(text.length < maximum) { "ELM response exceeds limit" }
                    text.append(value.toChar())
                }
                else -> {
                    ((i + 1) until count).all {
                        (bytes[it].toInt() and 0xff) in setOf(0, 9, 10, 13, 32, 62)
                    }.let { accepted ->
                        check(accepted) { "Unexpected data after ELM prompt; reconnect" }
                    }
                    // Later bytes in the same chunk may only be NUL, tab, LF, CR, space or another
                    // '>'.
                    finished = true
                    return text.toString()
                }
            }
        }
        return null
    }
}
