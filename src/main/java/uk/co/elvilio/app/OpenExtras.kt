package uk.co.elvilio.app

/**
 * What a notification tells MainActivity so it can land on the item it was about, rather than
 * a list where the item has to be found again.
 */
object OpenExtras {
    /**
     * Keys read back by MainActivity; renaming one strands notifications already posted.
     */
    const val ACCOUNT = "elvilio.account"
    const val KIND = "elvilio.kind"
    const val ID = "elvilio.id"
    const val SITE = "elvilio.site"
}
