package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * Result of pairing: the paired phone, the login and org it is linked to, and the
 * optional TOTP details.
 */
@Serializable
data class PairResult(
    val phone: PairedPhone,
    val login: PairedLogin,
    val org: PairedOrg,
    val totp: PairedTotp? = null,
)
