package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/** A credential a grant minted: the [token], an optional [warning] and an optional [pin]. */
@Serializable
data class AddedCredential(
  val token: String = "",
  val warning: String? = null,
  val pin: String? = null,
)
