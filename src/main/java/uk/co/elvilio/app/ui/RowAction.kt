package uk.co.elvilio.app.ui

/** A labelled action offered for a row; the closure captures whatever
 *  it needs. */
class RowAction(val label: String, val run: () -> Unit)
