package com.misaren.fbrowser.web.readmode

data class ReadModeData(
    var title: String,
    var url: String,
    var content: String,
    var indexUrl: String?,
    var nextPage: String,
) {

    // Two entries count as the same page when their URLs match.
    override fun equals(other: Any?): Boolean {
        if (other is ReadModeData) {
            return url == other.url
        }
        return super.equals(other)
    }

    /**
     * Hashes url alone to match equals; changing url while stored in a hash set or map strands the
     * entry.
     */
    override fun hashCode(): Int {
        return url.hashCode()
    }

}
