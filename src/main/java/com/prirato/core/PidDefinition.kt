/*
 * Holds one parameter's numeric id, Arabic and English labels, and unit.
 */
package com.prirato.core

data class PidDefinition(val id: Int, val ar: String, val en: String, val unit: String)
