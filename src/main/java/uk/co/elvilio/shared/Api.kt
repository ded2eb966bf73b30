package uk.co.elvilio.shared

import kotlinx.serialization.json.Json

/** Shared wire-format Json (tolerant parsing). */
val ElvilioJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Null or invalid values for non-null fields fall back to their declared defaults.
    coerceInputValues = true
    isLenient = true
}
