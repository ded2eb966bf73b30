/*
 * Formats epoch-second timestamps as text in one fixed time zone with UK-locale patterns. Its four
 * formatters are built once per instance, which is why AccountCtx keeps one per zone string. The
 * instance methods render a full stamp, a compact stamp or the bare date; the companion's relative
 * age needs no zone at all.
 */
package uk.co.elvilio.app.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Timestamps in the site's own wall clock.
 */
class Fmt(private val zone: ZoneId) {
    /** The zone, for rendering local wall times rather than formatted strings. */
    val zoneId: ZoneId get() = zone

    private val full = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm:ss zzz", Locale.UK).withZone(zone)
    private val short = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.UK).withZone(zone)
    private val clock = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.UK).withZone(zone)
    private val day = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK).withZone(zone)

    /** The date of an epoch-second timestamp on this wall. */
    fun day(epochSeconds: Long?): String =
        if (epochSeconds == null) "" else day.format(Instant.ofEpochSecond(epochSeconds))

    /**
     * Zero and negative values count as unset, just like null, and print "unknown".
     */
    fun time(epochSeconds: Long?): String =
        if (epochSeconds != null && epochSeconds > 0) {
            full.format(Instant.ofEpochSecond(epochSeconds))
        } else {
            "unknown"
        }

    /**
     * Dense rows need less than [time]: the bare clock for today, the day and minute otherwise.
     */
    fun short(epochSeconds: Long?): String {
        if (epochSeconds == null || epochSeconds <= 0) return "unknown"
        val at = Instant.ofEpochSecond(epochSeconds)
        // Today is judged by comparing formatted dates on this zone's calendar, so just after
        // local midnight, yesterday's times show the day and minute.
        val sameDay = day.format(Instant.now()) == day.format(at)
        return (if (sameDay) clock else short).format(at)
    }

    companion object {
        fun ago(epochSeconds: Long?): String {
            if (epochSeconds == null) return "never"
            val s = System.currentTimeMillis() / 1000 - epochSeconds
            // Integer division rounds down, so 7199 seconds reads "1 h ago". A future timestamp
            // gives a negative s and falls into "just now".
            return when {
                s < 60 -> "just now"
                s < 3600 -> "${s / 60} min ago"
                s < 86400 -> "${s / 3600} h ago"
                else -> "${s / 86400} days ago"
            }
        }
    }
}
