/*
 * Turns ELM327 adapter text into OBD-II values. Raw hex lines become byte lists, and
 * ElmReplies.decode supplies the per-message data that each parser filters by response byte
 * (service plus 0x40) and PID. From those bytes the object derives trouble codes, supported-PID
 * masks, sensor values, vehicle-info strings and readiness monitors. safe() decides which command
 * strings may be sent raw, checking livePids for PID requests.
 */
package com.prirato.core

object Obd {
  /** Adapter text → response byte values. */
  fun bytes(raw: String): List<Int> = raw.lineSequence().flatMap { line ->
    val clean = line.trim().replace(Regex("^[0-9A-Fa-f]:"), "").trim()
    // A line is kept only if, after any "0:" style frame prefix is stripped, it is all hex digits
    // and spaces with an even digit count, so "0: 41 0C" yields 0x41, 0x0C.
    if (!clean.matches(Regex("[0-9A-Fa-f ]+")) || clean.replace(" ", "").length % 2 != 0) emptySequence()
    else clean.replace(" ", "").chunked(2).map { it.toInt(16) }.asSequence()
  }.toList()

  fun payload(raw: String, service: Int, pid: Int? = null): List<Int> =
    ElmReplies.decode(raw).firstOrNull {
      it.data.firstOrNull() == service && (pid == null || it.data.getOrNull(1) == pid)
    }?.data?.drop(if (pid == null) 1 else 2) ?: emptyList()

  fun messages(raw: String): List<List<Int>> = ElmReplies.decode(raw).map { it.data }

  fun dtcs(raw: String, mode: Int, can: Boolean? = false): List<Trouble> =
    readDtcs(raw, mode, can).codes

  fun readDtcs(raw: String, mode: Int, can: Boolean? = false): DtcReply {
    // Positive replies echo the mode plus 0x40, e.g. 0x43 for mode 3, and valid starts false when
    // none match.
    val matching = ElmReplies.decode(raw).filter { it.data.firstOrNull() == mode + 0x40 }
    var valid = matching.isNotEmpty()
    val codes = matching.flatMap { reply ->
      var data = reply.data.drop(1)
      if (data.isEmpty()) return@flatMap listOf<Trouble>().also { valid = false }
      // CAN replies carry a leading count byte followed by count code pairs and zero padding
      val extended = reply.can || can == true || (can == null && data.size % 2 == 1 &&
          data[0] * 2 <= data.size - 1 &&
          data.drop(data[0] * 2 + 1).all { it == 0 })
      if (extended && data.size % 2 == 1) {
        val count = data[0]
        if (count * 2 > data.size - 1 || data.drop(count * 2 + 1).any { it != 0 }) {
          valid = false
          return@flatMap listOf<Trouble>()
        }
        // For example, [2, 0x01, 0x33, 0x02, 0x20, 0, 0] has count 2 and keeps the four code
        // bytes.
        data = data.drop(1).take(count * 2)
      }
      if (data.size % 2 != 0) {
        valid = false
        return@flatMap listOf<Trouble>()
      }
      // The top two bits pick the letter, the next two bits and the low nibble give two digits,
      // and the second byte gives the last two, so 01 33 becomes P0133; all-zero pairs are padding
      // and are skipped.
      data.chunked(2).mapNotNull { chunk ->
        if (chunk.all { it == 0 }) null else Trouble(
          "PCBU"[chunk[0] shr 6] + "%01X%01X%02X".format(
            (chunk[0] shr 4) and 3,
            chunk[0] and 0xF,
            chunk[1]
          ),
          when (mode) { 7 -> "pending"; 3 -> "stored"; else -> "permanent" }
        )
      }
    }.distinct()
    return DtcReply(codes, valid)
  }

  /** Supported PIDs parsed from the real 00, 20, 40... mask pages. */
  fun supported(raw: String, base: Int): Set<Int> = messages(raw).flatMap { bytes ->
    if (bytes.firstOrNull() != 0x41 || bytes.getOrNull(1) != base) return@flatMap emptyList()
    val b = bytes.drop(2)
    if (b.size < 4) return@flatMap emptyList()
    (1..32).filter { n -> ((b[(n - 1) / 8] shr (7 - (n - 1) % 8)) and 1) != 0 }.map { base + it }
  }.toSet()

  /** Decoded value of a mode 01 PID from its data bytes. */
  fun value(pid: Int, b: List<Int>): Double? {
    val a = b.getOrNull(0) ?: return null
    fun word() = b.getOrNull(1)?.let { 256 * a + it }
    return when (pid) {
      // Percent scaling, where 255 maps to 100.
      4, 17, 44, 46, 47 -> 100.0 * a / 255
      5, 15, 70, 92 -> a - 40.0
      // For example, 0x1A 0xF8 gives 6904 / 4 = 1726.
      12 -> word()?.let { it / 4.0 }
      13, 11, 51 -> a.toDouble()
      // 128 maps to zero, so 0 gives -100 and 255 gives about 99.2.
      6, 7 -> (a - 128) * 100.0 / 128
      14 -> a / 2.0 - 64
      10 -> 3.0 * a
      31, 33, 49, 77, 78 -> word()?.toDouble()
      66 -> word()?.let { it / 1000.0 }
      94 -> word()?.let { it / 20.0 }
      16 -> word()?.let { it / 100.0 }
      // A byte of 255 yields null rather than a value.
      20, 21 -> if (a == 255) null else a / 200.0
      else -> null
    }
  }

  fun vin(raw: String): String? {
    val data = messages(raw).mapNotNull { b ->
      if (b.firstOrNull() == 0x49 && b.getOrNull(1) == 2) b.drop(2) else null
    }
    fun text(v: List<Int>) = v.filter { it in 32..126 }.map { it.toChar() }.joinToString("")
    fun ok(v: String) = v.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))
    // First, any single message whose bytes after its leading byte form a 17-character VIN is
    // accepted.
    data.map { text(it.drop(1)) }.firstOrNull(::ok)?.let { return it }
    // Otherwise, messages are treated as frames numbered by their first byte, which must run 1..n
    // without gaps before they are joined.
    val inline = data.filter { it.isNotEmpty() }.sortedBy { it[0] }
    return if (inline.map { it[0] } == (1..inline.size).toList())
      text(inline.flatMap { it.drop(1) }).takeIf(::ok) else null
  }

  fun calId(raw: String): String? {
    val data = messages(raw).mapNotNull { b ->
      if (b.firstOrNull() == 0x49 && b.getOrNull(1) == 4) b.drop(2) else null
    }
    fun text(v: List<Int>) = v.filter { it in 32..126 }.map { it.toChar() }.joinToString("").trim()
    if (data.isEmpty()) return null
    // The first message with at least four printable characters wins; otherwise all frames are
    // joined in first-byte order.
    return data.map { text(it.drop(1)) }.firstOrNull { it.length >= 4 }
      ?: data.filter { it.isNotEmpty() }.sortedBy { it[0] }.takeIf { it.isNotEmpty() }
        ?.let { text(it.flatMap { frame -> frame.drop(1) }) }?.takeIf { it.length >= 4 }
  }

  fun cvn(raw: String): String? {
    val data = messages(raw).mapNotNull { b ->
      if (b.firstOrNull() == 0x49 && b.getOrNull(1) == 6) b.drop(2) else null
    }
    if (data.isEmpty()) return null
    // Messages longer than four bytes lose their leading byte, and only the first four bytes of
    // the combined stream are returned as hex.
    val stream = data.flatMap { if (it.size > 4) it.drop(1) else it }.filter { it in 0..255 }
    return if (stream.size < 4) null else stream.take(4)
      .joinToString("") { "%02X".format(it) }
  }

  fun ecuSources(raw: String): Set<String> =
    ElmReplies.decode(raw).mapNotNull { it.source }.toSet()

  data class Monitor(val name: Int, val supported: Boolean, val complete: Boolean)

  fun monitors(b: List<Int>): List<Monitor> {
    // b[1] holds continuous-monitor support and incomplete bits, while b[2] and b[3] hold support
    // and incomplete bits for the other monitors.
    if (b.size < 4) return emptyList()
    val continuous = listOf(
      Monitor(0, b[1] and 1 != 0, b[1] and 16 == 0),
      Monitor(1, b[1] and 2 != 0, b[1] and 32 == 0),
      Monitor(2, b[1] and 4 != 0, b[1] and 64 == 0)
    )
    val compression = b[1] and 8 != 0
    // Bit 3 of b[1] switches to names 20+bit and skips bits 2 and 4; otherwise all eight bits use
    // 10+bit.
    val complete = if (compression) listOf(0, 1, 3, 5, 6, 7) else (0..7).toList()
    val nonContinuous = complete.map { bit ->
      val name = (if (compression) 20 else 10) + bit
      Monitor(name, (b[2] shr bit) and 1 != 0, (b[3] shr bit) and 1 == 0)
    }
    return continuous + nonContinuous
  }

  /** Whitelist of commands allowed as raw ELM327 input. */
  fun safe(command: String): Boolean {
    // Only exact matches pass, and the comparison is case-sensitive.
    if (command in setOf("ATPC", "ATTP3", "ATTP4", "ATTP5", "ATTP6", "ATTP7", "ATTP8",
      "ATTP9", "ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP0", "ATSP1",
      "ATSP2", "ATSP3", "ATSP4", "ATSP5", "ATSP6", "ATSP7", "ATSP8", "ATSP9", "ATI", "ATDP",
      "ATDPN", "ATRV", "03", "07", "0A", "0902", "0904", "0906",
      "0101", "020200")) return true
    Regex("01([0-9A-F]{2})").matchEntire(command)?.let {
      val pid = it.groupValues[1].toInt(16)
      // PIDs that are multiples of 32 are the support-mask pages.
      return pid % 32 == 0 || livePids.any { live -> live.id == pid }
    }
    Regex("02([0-9A-F]{2})00").matchEntire(command)?.let {
      // A freeze-frame request for frame 00 is allowed only for live PIDs.
      if (livePids.any { live -> live.id == it.groupValues[1].toInt(16) }) return true
    }
    return false
  }
}
