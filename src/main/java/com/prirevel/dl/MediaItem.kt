package com.prirevel.dl

/**
 * Data class equality compares every field, including createdAt and localUri.
 */
data class MediaItem(
    val id: String,
    val title: String,
    val kind: String,
    val platform: String,
    val createdAt: String = "",
    val localUri: String? = null
) {
    /** The file is on the phone. */
    val saved get() = localUri != null
}
