/*
 * Pairs one trouble code string with a kind label, compared by value.
 */
package com.prirato.core

data class Trouble(val code: String, val kind: String)
