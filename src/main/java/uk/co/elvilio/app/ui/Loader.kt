package uk.co.elvilio.app.ui

/** One retrieval's state and a way to refresh it. */
class Loader<T>(val state: Load<T>, val refresh: () -> Unit) {
    /** The value when there is one. */
    val value: T? get() = (state as? Load.Ready)?.value
}
