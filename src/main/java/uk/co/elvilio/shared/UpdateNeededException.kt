/*
 * Error carrying the minimum app version the server requires.
 */
package uk.co.elvilio.shared

class UpdateNeededException(val minVersion: String) : Exception(
    "This version of the elvilio app is too old for this server " +
        "(it needs $minVersion or newer). Update the app."
)
