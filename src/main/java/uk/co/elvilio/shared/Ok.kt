package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/** An `{ok: ...}` response; `ok` defaults to true when absent. */
@Serializable
data class Ok(val ok: Boolean = true)
