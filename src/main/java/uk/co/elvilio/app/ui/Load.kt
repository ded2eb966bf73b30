package uk.co.elvilio.app.ui

/** Where a retrieval stands, and therefore what a screen has to show. */
sealed interface Load<out T> {
    /**
     * Neither value nor failure yet, so Loader.value gives null here.
     */
    data object Loading : Load<Nothing>

    /** The retrieval succeeded, with its value. */
    data class Ready<T>(val value: T) : Load<T>

    /** The retrieval failed for this reason. */
    data class Failed(val message: String) : Load<Nothing>
}
