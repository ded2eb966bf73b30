/*
 * Draws a button that builds a plain-text report from the app, phone and pairing details through
 * About.text, puts it on the clipboard, then confirms through ui.say; a muted hint sits below it.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import java.time.Instant
import java.time.format.DateTimeFormatter
import uk.co.elvilio.shared.About

/**
 * The "Copy info for my report" button and its hint, as a lazy item.
 */
internal class AboutCopyItem(
  private val clipboard: ClipboardManager,
  private val app: About.App,
  private val phone: About.Phone,
  private val pairings: List<About.Pairing>,
  private val fmt: DateTimeFormatter,
  private val ui: Ui,
  private val t: Tokens,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // The Column stacks the button and the hint with Scale.sp2 between them.
    Column(verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
      Button(
        onClick = {
          clipboard.setText(
              AnnotatedString(
                  About.text(app, phone, pairings) {
                    // About.text passes epoch seconds here; formatting an Instant needs fmt to
                    // carry a zone whenever its pattern has date or time fields.
                    fmt.format(Instant.ofEpochSecond(it))
                  }
              )
          )
          ui.say("Copied: paste it into your report")
        },
      ) { Text("Copy info for my report") }
      Text("Copies the lines above as text. It holds no keys, codes or tokens.", color = t.muted, style = MaterialTheme.typography.bodySmall)
    }
  }
}
