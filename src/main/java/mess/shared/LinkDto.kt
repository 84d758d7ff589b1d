package mess.shared

import kotlinx.serialization.Serializable

/** Link with expiry, optional password and optional download limit. */
@Serializable
data class LinkDto(
    val id: Long,
    val url: String? = null,
    val expiresAt: Long,
    val hasPassword: Boolean,
    val maxDownloads: Int?,
    val downloads: Int,
)
