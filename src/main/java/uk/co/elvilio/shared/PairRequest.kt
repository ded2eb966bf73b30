/*
 * Holds a device pairing request as a kotlinx-serializable record; SerialName maps four properties
 * to snake_case keys.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because withPhone defaults to null, decoding succeeds when with_phone is absent.
 */
@Serializable
data class PairRequest(
    val code: String,
    val name: String,
    val platform: String,
    val model: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("device_key") val deviceKey: String,
    @SerialName("approval_key") val approvalKey: String,
    @SerialName("with_phone") val withPhone: Long? = null,
)
