package uk.co.elvilio.shared

/**
 * Plain-text summary of the app, the phone and its pairings.
 */
object About {
  /** The app half. */
  data class App(
    val version: String,
    val build: Int,
    val built: String,
    val commit: String,
  )

  /** The phone. */
  data class Phone(
    val model: String,
    val android: String,
  )

  /** One pairing. */
  data class Pairing(
    val name: String,
    val address: String,
    val signedInAs: String,
    /** The version the server runs; null when unknown. */
    val serverVersion: String?,
    /** 0 when unknown. */
    val pairedAt: Long,
  )

  /** The whole text, line by line. [date] formats a paired-at time. */
  fun text(app: App, phone: Phone, pairings: List<Pairing>, date: (Long) -> String): String =
    buildString {
      appendLine("elvilio app ${app.version} (build ${app.build}), built ${app.built} from ${app.commit}")
      appendLine("${phone.model}, Android ${phone.android}")
      if (pairings.isEmpty()) appendLine("Not paired with any organisation")
      for (p in pairings) {
        val server = p.serverVersion ?: "unknown"
        val paired = if (p.pairedAt > 0) ", paired ${date(p.pairedAt)}" else ""
        appendLine("${p.name}: ${p.address}, server $server, signed in as ${p.signedInAs}$paired")
      }
    }.trimEnd()
      .plus("\n")
}
