package uk.co.elvilio.app.ui

import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.Controller

/** A loaded controllers view: the nodes and the alerts. */
class ControllersData(
    val nodes: List<Controller>,
    val alerts: List<Alert>,
)
