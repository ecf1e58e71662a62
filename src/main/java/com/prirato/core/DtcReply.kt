package com.prirato.core

/** Parsed trouble-code reply. */
data class DtcReply(val codes: List<Trouble>, val valid: Boolean)
