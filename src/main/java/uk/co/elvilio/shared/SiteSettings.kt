package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parsed site settings. */
@Serializable
data class SiteSettings(
    @SerialName("nfc_map") val nfcMap: String? = null,
)
