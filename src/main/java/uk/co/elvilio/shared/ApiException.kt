/*
 * Exception carrying status, optional code and a signedOut flag; message is also passed to
 * Exception.
 */
package uk.co.elvilio.shared

class ApiException(
    val status: Int,
    override val message: String,
    val code: String? = null,
    val signedOut: Boolean = false,
) : Exception(message)
