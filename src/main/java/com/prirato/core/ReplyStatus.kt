/*
 * Names the outcomes a reply can be classed as, from data to errors.
 */
package com.prirato.core

enum class ReplyStatus {
    DATA, ACKNOWLEDGED, NO_DATA, UNSUPPORTED, STOPPED, BUS_ERROR, BUFFER_FULL,
    UNABLE_TO_CONNECT, NEGATIVE_RESPONSE, MALFORMED, EMPTY, UNRECOGNIZED
}
