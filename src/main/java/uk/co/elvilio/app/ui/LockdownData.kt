package uk.co.elvilio.app.ui

import uk.co.elvilio.shared.Lockdown
import uk.co.elvilio.shared.LockdownOptions

/** Both reads for the lockdown screen, held as one value. */
class LockdownData(
    val current: Lockdown?,
    val options: LockdownOptions?,
)
