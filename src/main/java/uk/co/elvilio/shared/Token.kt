package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A bearer token minted from the device key, valid for [expiresIn] seconds. */
@Serializable
class Token(val token: String, @SerialName("expires_in") val expiresIn: Long)

/** A started step-up: the approval this phone must answer, and the number to type when the server asks for one. */
@Serializable
class StepUpStart(val approval: String, val number: Int? = null)

/** Whether the step-up's approval was given. */
@Serializable
class StepUpWait(val ok: Boolean = false)
