package uk.co.elvilio.app.ui

import uk.co.elvilio.shared.Approval
import uk.co.elvilio.shared.Lockdown

/** Everything the Home screen shows, held as one value. */
class HomeData(
    val approvals: List<Approval>,
    val lockdown: Lockdown?,
    val attention: Int?,
    val bad: Boolean,
    val online: Int?,
    val controllers: Int?,
)
