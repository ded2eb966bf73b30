/*
 * Holds the card being entered as Compose state, so edits to type, number or read recompose
 * whatever shows them. token joins type and trimmed number, so type X with number " 12 " gives
 * "X:12".
 */
package uk.co.elvilio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The card being entered: its type, its number and what was read.
 */
class CardEntry {
    /** Null is "not chosen yet". */
    var type: String? by mutableStateOf(null)
    var number: String by mutableStateOf("")

    var read: String? by mutableStateOf(null)

    /** "TYPE:number", or null while no type is chosen. */
    val token: String?
        get() = type?.let { "$it:${number.trim()}" }
}
