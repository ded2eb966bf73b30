package uk.co.elvilio.app.ui

import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.Door

/** A loaded doors view: the doors and the alerts. */
class DoorsData(
    val doors: List<Door>,
    val alerts: List<Alert>,
)
