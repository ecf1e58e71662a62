/*
 * Turns raw ELM327 adapter text into EcuMessage lists and sorts whole replies into a ReplyStatus.
 * decode reads lines in order and keeps three pieces of state: a block of indexed "N:" lines, an
 * optional byte count for that block, and ISO-TP reassembly buffers keyed by CAN header in multi.
 * Any line that is not indexed flushes the open block first. status decodes the reply and falls
 * back to text markers only when no data message is found.
 */
package com.prirato.core

/** A defensive ELM327 reply decoder: indexed multi-line replies and ISO-TP frames with CAN header IDs. */
object ElmReplies {
  fun decode(raw: String): List<EcuMessage> {
    if (raw.length > 131072) return emptyList()
    val result = mutableListOf<EcuMessage>(); val multi = linkedMapOf<String, Pending>()
    var indexed: MutableList<Int>? = null; var nextIndex = 0; var expected: Int? = null; var indexedHealthy = true
    // Emits the block only when every line was in order and, if a byte count was seen, at least
    // that many bytes arrived. Bytes past the count are dropped, and the block state is cleared
    // either way.
    fun finishIndexed() { indexed?.takeIf { indexedHealthy && expected?.let { ex -> it.size >= ex } != false }?.let { result += EcuMessage(null, if (expected != null) it.take(expected!!) else it.toList(), true) }; indexed = null; nextIndex = 0; expected = null; indexedHealthy = true }
    for (original in raw.replace("\r", "\n").lines()) {
      val line = original.trim().removeSuffix(">").trim().replace(Regex("(?i)^SEARCHING\\.*\\s*"), ""); if (line.isBlank()) continue
      val m = Regex("([0-9A-Fa-f]):\\s*(.*)").matchEntire(line)
      if (m != null) {
        val i = m.groupValues[1].toInt(16); val bytes = m.groupValues[2].bytes()
        // Index 0 opens a new block, except after sixteen lines, where the index wraps from F to 0
        // within the same block.
        if (i == 0 && nextIndex != 16) { if (indexed != null) finishIndexed(); indexed = mutableListOf(); nextIndex = 0 }
        // Lines outside an open block are ignored. A wrong index or bad hex marks the block so it
        // is discarded.
        indexed?.let { if (i == nextIndex % 16 && bytes != null) it += bytes else indexedHealthy = false; nextIndex = i + 1 }
        continue
      }
      // A bare three-digit hex line such as 014 sets the byte count for the next block, here 20.
      if (line.matches(Regex("[0-9A-Fa-f]{3}")) && line.toInt(16) in 8..4095) { finishIndexed(); expected = line.toInt(16); continue }
      finishIndexed()
      // A header is either a spaced three-digit token, an 11-bit header joined to its payload, or
      // an eight-digit header starting with 18DA or 18DB.
      var tokens = line.split(Regex("\\s+")).filter { it.isNotEmpty() }; var source: String? = null
      if (tokens.size > 1 && tokens.first().matches(Regex("[0-9A-Fa-f]{3}"))) { source = tokens.first().uppercase(); tokens = tokens.drop(1) }
      else if (tokens.size == 1 && tokens[0].let { it.length >= 9 && it.length % 2 == 1 && it.take(3).toIntOrNull(16) in 0..2047 }) { source = tokens[0].take(3).uppercase(); val rest=tokens[0].drop(3); tokens=listOf(rest) }
      else if (tokens.size == 1 && tokens[0].let { it.length >= 14 && (it.startsWith("18DA", true) || it.startsWith("18DB", true)) }) { source = tokens[0].take(8).uppercase(); tokens = listOf(tokens[0].drop(8)) }
      if (source == null) { line.bytes()?.let { result += EcuMessage(null, it) }; continue }
      // An optional single-digit DLC must agree with the payload length
      if (tokens.firstOrNull()?.length == 1) {
        val dlc = tokens.first().toIntOrNull(16) ?: continue; tokens = tokens.drop(1)
        val checked = tokens.joinToString("").bytes()
        if (checked == null || dlc != checked.size || dlc !in 1..8) continue
      }
      tokens.joinToString("").bytes()?.takeIf { it.isNotEmpty() && it.size <= 8 }?.let { data ->
        fun pci() { multi.remove(source!!) }
        when (data[0] ushr 4) {
          // Single frame: the low nibble gives the length, so 03 41 0D 32 yields 41 0D 32.
          0 -> { pci(); val n = data[0] and 0xf; if (n in 1..7 && data.size >= n + 1) result += EcuMessage(source!!, data.drop(1).take(n), can = true) }
          // First frame: 10 14 declares 20 bytes, of which six arrive here. Any pending transfer
          // from this header is dropped.
          1 -> { val n = if (data.size >= 2) ((data[0] and 0xf) shl 8) or data[1] else 0; pci(); if (n in 8..4095) multi[source!!] = Pending(n, data.drop(2).toMutableList()) }
          // Sequence numbers start at 1 and wrap after F. A gap abandons the transfer, and bytes
          // beyond the declared length are cut off.
          2 -> multi[source!!]?.let { p -> if ((data[0] and 0xf) != p.sequence) multi.remove(source) else { p.bytes += data.drop(1); p.sequence = (p.sequence + 1) % 16; if (p.bytes.size >= p.length) { result += EcuMessage(source!!, p.bytes.take(p.length), true); multi.remove(source) } } }
        }
      }
    }
    finishIndexed(); return result
  }
  fun status(raw: String, expectedService: Int? = null): ReplyStatus {
    val messages=decode(raw)
    // A first byte equal to expectedService, or in 0x40..0x7E when no service is given, counts as
    // data.
    if(messages.any{m->m.data.firstOrNull()?.let{if(expectedService!=null)it==expectedService else it in 0x40..0x7E}==true})return ReplyStatus.DATA
    val text=raw.uppercase(); val clean=text.lineSequence().map{it.trim().trim(*charArrayOf('>')).trim()}.toList()
    // Order matters: an OK line wins over error text, and 7F is reported only when no marker
    // matched.
    return when{clean.any{it=="OK"}->ReplyStatus.ACKNOWLEDGED;text.contains("UNABLE TO CONNECT")->ReplyStatus.UNABLE_TO_CONNECT;text.contains("BUFFER FULL")->ReplyStatus.BUFFER_FULL;text.contains("CAN ERROR")||text.contains("BUS ERROR")||(text.contains("BUS INIT")&&text.contains("ERROR"))->ReplyStatus.BUS_ERROR;text.contains("STOPPED")->ReplyStatus.STOPPED;text.contains("NO DATA")->ReplyStatus.NO_DATA;clean.any{it=="?"}->ReplyStatus.UNSUPPORTED;messages.any{it.data.size>=3&&it.data[0]==0x7F}->ReplyStatus.NEGATIVE_RESPONSE;text.trim().trim(*charArrayOf('>')).isBlank()->ReplyStatus.EMPTY;else->ReplyStatus.UNRECOGNIZED}
  }
  /**
   * Returns null unless the text, once whitespace is removed, is non-empty even-length hex.
   */
  private fun String.bytes(): List<Int>? = Regex("\\s").replace(this, "").takeIf { it.isNotEmpty() && it.length % 2 == 0 && Regex("[0-9A-Fa-f]+").matches(it) }?.chunked(2)?.map { it.toInt(16) }
  private data class Pending(val length: Int, val bytes: MutableList<Int>, var sequence: Int = 1)
}
