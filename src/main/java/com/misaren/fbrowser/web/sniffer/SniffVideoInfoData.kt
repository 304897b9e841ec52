/*
 * Holds a sniffed video's source url and its duration; two instances are equal when both fields
 * match.
 */
package com.misaren.fbrowser.web.sniffer

data class SniffVideoInfoData(val src: String, val duration: Int) {
    // Hashes the values that equals compares
    override fun hashCode(): Int {
        return 31 * src.hashCode() + duration
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only the exact same class can be equal, so a subclass instance never is.
        if (javaClass != other?.javaClass) return false

        other as SniffVideoInfoData

        if (src != other.src) return false
        return duration == other.duration
    }
}
