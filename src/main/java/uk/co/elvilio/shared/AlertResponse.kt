/*
 * Serializable response nested in Alert; at and expires use the FlexTime serializer instead of
 * default Long handling.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class AlertResponse(
    val action: String = "",
    val by: String? = null,
    @Serializable(with = FlexTime::class) val at: Long? = null,
    val note: String? = null,
    @Serializable(with = FlexTime::class) val expires: Long? = null,
)
