/*
 * Holds one entry's title, note, icon, target Screen, optional badge and flags.
 */
package uk.co.elvilio.app.ui

class Entry(
    val title: String,
    val note: String,
    val icon: Int,
    val screen: Screen,
    val badge: Int? = null,
    val bad: Boolean = false,
    val counts: Boolean = false,
)
