/*
 * Covers the app's start paths. These are pairing by deep link or pasted link, the accounts list
 * and its menus, About, one-time codes, push settings, realm settings, the app lock and a phone
 * removed on the server. Most tests unlock, go back to the accounts list, act through menus, then
 * poll with until, which sleeps and idles the compose rule in turn so background work and the UI
 * both progress. Results are checked in the saved accounts of graph.store, in the server's phone
 * list and pushes, and at the top of compose.activity.ui.stack.
 */
package uk.co.elvilio.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.biometric.PromptStandIn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.pm.ShortcutManagerCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.elvilio.app.ui.Screen
import uk.co.elvilio.shared.PairLink
import uk.co.elvilio.shared.Totp
import uk.co.elvilio.shared.epochSeconds

/** The start of the app: pairing, the accounts list, About, one-time codes, push settings, opening an account, the
 *  app lock and a removed phone. */
class StartTest : AppTest() {
    /**
     * The account present before each test, read fresh on each use; throws if none.
     */
    private val org get() = account!!
    private fun accounts() = graph.store.list()
    /** Waits until [ok] holds, letting the main thread run meanwhile. */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Polls every 50 ms for up to 30 seconds. Once time is up, check throws
        // IllegalStateException with "still waiting". waitForIdle between polls lets the main
        // thread apply results.
        while (!ok()) { check(System.currentTimeMillis() < end) { "still waiting" }; Thread.sleep(50); compose.waitForIdle() }
    }
    /** Opens the top bar's menu, or with [row] the lowest row's. */
    private fun menu(row: Boolean = false) {
        val all = compose.onAllNodesWithContentDescription("More")
        // Chooses among all More buttons by their top edge. With [row] it takes the largest top,
        // the lowest on screen; otherwise it negates the top, so the smallest wins, the top bar's.
        // For tops 0 and 300 that picks 300 with [row] and 0 without. maxBy throws if no More
        // button shows.
        val i = all.fetchSemanticsNodes().withIndex().maxBy { if (row) it.value.boundsInRoot.top else -it.value.boundsInRoot.top }.index
        all[i].performClick(); compose.waitForIdle()
    }
    /**
     * Returns only once the accounts list is the top screen, so the next step acts on that list.
     */
    private fun back() { waitFor("Harbour Works"); compose.onNodeWithContentDescription("Back").performClick(); until { compose.activity.ui.stack.last() == Screen.Accounts } }
    private fun paste(link: String) {
        menu(); click("Pair with an organisation")
        // The pairing field is matched by its placeholder text.
        compose.onNode(hasSetTextAction() and hasText("elvilio://pair?s=…")).performTextInput(link)
        click("Continue to pairing")
    }
    /** Waits for the home of a newly paired organisation. */
    private fun paired() = until { compose.activity.ui.stack.last().let { it is Screen.Home && it.account != org.id } }
    private fun pairButton() { waitFor("Pair with localhost"); compose.onNode(hasText("Pair this phone") and hasClickAction()).performClick() }

    @Test fun aDeepLinkPairsTheAccountTooAndReplacesTheOlderPhone() {
        unlock()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server.links[1]))
        // The link arrives as it does at the open app.
        deliver(link)
        pairButton()
        paired()
        val acct = accounts().single { it.elvilioAccount }
        val now = accounts().single { !it.elvilioAccount }
        // The new organisation account records the old id as former, points at the new elvilio
        // account, and the server marks the old phone removed.
        assertEquals(listOf(org.id), now.formerIds)
        assertEquals(acct.id, now.accountOf)
        assertTrue(server.phoneList().single { it.id == org.phoneId.toLong() }.removed)
        assertEquals(Screen.Home(now.id), compose.activity.ui.stack.last())
    }

    @Test fun aPastedLinkPairsAnotherUserBesideTheFirst() {
        unlock(); back()
        paste(server.pairLink("jo"))
        pairButton()
        paired()
        assertEquals(listOf("jo", "sam"), accounts().map { it.username }.sorted())
        assertEquals(2, server.phoneList().count { !it.removed })
    }

    @Test fun aFailedAccountHalfKeepsTheOrganisationWithANotice() {
        unlock(); back()
        // Keeps the link up to &ac= and swaps in an account code the server does not know, so only
        // the organisation half can pair.
        paste(server.pairLink(withAccount = true).substringBefore("&ac=") + "&ac=unknown")
        pairButton()
        waitFor("The organisation is paired, but your elvilio account isn't: This pairing code isn't known")
        paired()
        // Only the organisation record is saved; no elvilio account record exists.
        assertEquals(listOf(false), accounts().map { it.elvilioAccount })
    }

    @Test fun pairingRefusesATooOldAppAndABadLink() {
        unlock(); back()
        server.minVersion("9.0")
        paste(server.pairLink())
        pairButton()
        waitFor("too old for this server (it needs 9.0 or newer)")
        // The refused pairing must leave the saved accounts exactly as before.
        assertEquals(listOf(org.id), accounts().map { it.id })
        compose.onNode(hasSetTextAction() and hasText("elvilio://pair?s=…")).performTextInput("https://localhost/pair.html#c=1")
        click("Continue to pairing")
        waitFor("That isn't an elvilio pairing link.")
    }

    @Test fun pairingLeavesSavedAccountsItCantReadAsTheyAre() {
        unlock(); back()
        paste(server.pairLink("jo"))
        // Saved by a build whose account format this one doesn't read.
        val saved = """[{"id":"a1","origin":"https://localhost","phone":7,"user":"sam"}]"""
        val prefs = compose.activity.getSharedPreferences("elvilio", Context.MODE_PRIVATE)
        // commit writes synchronously, so the unreadable value is saved before pairing reads the
        // preferences.
        prefs.edit().putString("accounts", saved).commit()
        pairButton()
        waitFor("This phone's saved accounts can't be read, so they were left as they are.")
        // The stored string must be left unchanged, character for character.
        assertEquals(saved, prefs.getString("accounts", null))
    }

    @Test fun theAccountsListRenamesAndUnpairsTheAccountPhoneAndOpensAnOrganisation() {
        unlock(); back()
        // Pairs directly, outside the UI, with a link that carries an account; the list then shows
        // that account's row.
        val now = runBlocking { graph.pairing.pair(PairLink.parse(server.pairLink(withAccount = true))!!) }.account
        waitFor("Approves this account's sign-ins")
        menu(row = true); click("Rename…")
        compose.onNode(hasSetTextAction()).performTextInput("Sam's phone")
        click("Rename")
        val phone = server.phoneList().single { it.account }
        // phone is the server's live record, so until watches its name change as the rename
        // arrives.
        until { phone.name == "Sam's phone" }
        until { accounts().single { it.elvilioAccount }.phoneName == "Sam's phone" }
        menu(row = true); click("Unpair…"); click("Unpair")
        until { accounts().none { it.elvilioAccount } }
        assertTrue(phone.removed)
        click("Harbour Works")
        until { compose.activity.ui.stack.last() == Screen.Home(now.id) }
    }

    @Test fun aboutShowsThePairingsAndCopiesThemForAReport() {
        unlock(); back()
        menu(); click("About")
        waitFor("localhost:${server.port} · sam · server ")
        click("Copy info for my report")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clip is passed as the assertion message, so a failure prints what was copied.
        assertTrue(clip, clip.startsWith("elvilio app ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})"))
        assertTrue(clip, "Harbour Works: localhost:${server.port}" in clip)
    }

    @Test fun theCodesScreenShowsTheOrganisationsOneTimeCode() {
        unlock()
        // Waits for the organisation's context to load before the codes menu is used.
        until { compose.activity.ui.contexts[org.id] != null }
        menu(); click("One-time codes")
        val secret = graph.box.open(org.totpSealed)
        // The expected code is recomputed on each poll from the secret opened with graph.box, the
        // account's digits and period, and the current time. A code that rolls over mid-wait is
        // still matched.
        until { compose.onAllNodesWithText(Totp.code(secret, epochSeconds(), org.totpDigits, org.totpPeriod)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun pushSettingsSendATestAndTurnPushOff() {
        // Registers a UnifiedPush endpoint before unlock; the server must record it as this
        // phone's push target.
        Push.gotUnifiedPush(compose.activity, "https://push.example/up/1")
        until { server.phoneList().single().push?.first == "unifiedpush" }
        unlock(); back()
        menu(); click("Notifications…"); click("Test notifications")
        until { server.pushes.isNotEmpty() }
        assertEquals("https://push.example/up/1", server.pushes.single().to)
        menu(); click("Notifications…"); click("Check every 15 minutes")
        until { server.phoneList().single().push == null }
        // Choosing periodic checks clears the push target on the server and stores mode off
        // locally.
        assertEquals("off", Push.mode(compose.activity))
    }

    @Test fun openingAnAccountCopiesTheRealmSettingsAndLoadsItsBrand() {
        // The realm's app settings change on the server before unlock; opening the account must
        // copy lockS and openConfirm into the saved account.
        server.realm = server.realm.copy(app = server.realm.app!!.copy(lockS = 60, openConfirm = "never"))
        unlock()
        until { graph.store.get(org.id)!!.let { it.lockS == 60 && it.openConfirm == "never" } }
        until { compose.activity.ui.contexts[org.id] != null }
        assertNotNull(compose.activity.ui.contexts[org.id]!!.logo)
    }

    @Test fun theAppLockHoldsUntilItIsYou() {
        click("Unlock")
        // waitUntil retries until refuse reports true, then the lock must stay with its notice.
        compose.waitUntil(5_000) { PromptStandIn.refuse(compose.activity) }
        compose.waitForIdle()
        waitFor("Confirm it's you to continue.")
        unlock()
        waitFor("Harbour Works")
        assertTrue(compose.onAllNodesWithText("Confirm it's you to continue.").fetchSemanticsNodes().isEmpty())
    }

    @Test fun aRemovedPhoneIsForgottenWithANoticeAndItsShortcuts() {
        unlock()
        waitFor("Working at")
        // The phone is removed on the server after home loads. Opening Events makes the next
        // server call, which finds it gone, and the app must drop the account and every dynamic
        // shortcut.
        server.removePhone(org.phoneId.toLong())
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Events"))
        click("Events")
        waitFor("This phone is no longer paired with Harbour Works")
        assertTrue(accounts().isEmpty())
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(compose.activity).isEmpty())
    }
}
