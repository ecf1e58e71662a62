/*
 * Reports a vehicle that did not answer and keeps the last reply status.
 */
package com.prirato.core

class EcuUnavailableException(val lastStatus: ReplyStatus) : IllegalStateException(
    "القطعة متصلة، لكن وحدة السيارة لم تستجب لطلب OBD. افتح الإشعال وتأكد من تثبيت القطعة. " +
        "آخر حالة: $lastStatus / Adapter connected but ECU unavailable",
)
