package uk.co.elvilio.app.ui

/** How much room the window offers. */
data class Layout(
    /** Room for a navigation rail in place of the bottom bar. */
    val rail: Boolean = false,
    /** Room for list and detail side by side. */
    val twoPane: Boolean = false,
)
