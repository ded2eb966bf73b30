package uk.co.elvilio.app.ui

import androidx.compose.runtime.MutableState

// Checks the audit chain on the server and puts the outcome in the note.
internal suspend fun checkAudit(
    ctx: AccountCtx, note: MutableState<ListNoteText?>,
) {
    val r = ctx.admin.auditCheck()
    // The prompt at the end of `text` and `copy` both require a head with seq above zero, so the
    // prompt never shows without a value to keep.
    note.value = if (r.ok) {
        ListNoteText(
            tone = Tone.OK,
            title = "✓ Unchanged: ${"%,d".format(r.rows)} entries checked at " +
                ctx.fmt.short(System.currentTimeMillis() / 1000),
            text = "Each is linked to the one before by its hash." +
                (if (r.notYetChained > 0L)
                    " ${r.notYetChained} newer ones join the chain within a minute."
                else
                    "") +
                (if (r.head?.seq?.let { it > 0L } == true) " Its head, to keep elsewhere:" else ""),
            copy = r.head?.takeIf { it.seq > 0 }?.let { "${it.seq}:${it.chain}" },
        )
    } else {
        // A broken chain offers no head to keep.
        ListNoteText(
            title = "The audit log has been changed",
            text = "At entry ${r.brokenAt} of the chain: ${r.why}.",
            tone = Tone.BAD,
        )
    }
}
