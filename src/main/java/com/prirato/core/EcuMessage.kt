package com.prirato.core

/** One extracted parameter reply. */
data class EcuMessage(val source: String?, val data: List<Int>, val can: Boolean = false)
