package uk.co.elvilio.shared

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.random.Random

/** Pairing. Scan QR -> fetch CA -> enroll -> store creds. */
class Pairing(
    private val store: AccountStore,
    private val net: PlatformNet,
    private val keys: PhoneKeys,
    private val box: SecretBox,
    private val device: DeviceInfo,
) {
    /** A pair step's outcome: the paired [account], plus a message worth
     * showing the user when the account half couldn't be completed. The
     * org half is kept either way. */
    data class Paired(val account: Account, val accountProblem: String? = null)

    /** Pair from a scanned link. Always pairs the org; a link that also
     * carries an account origin and code pairs the account too (linking an
     * existing account phone or enrolling a new one), then tags the org row
     * with the account. When the account half fails, the org pairing is kept
     * and the error's message is returned as [Paired.accountProblem].
     * An [UpdateNeededException] is not caught: it fails the whole scan; nor
     * is a cancellation, which stops it. */
    suspend fun pair(link: PairLink, name: String = ""): Paired {
        val ca = link.ca?.let { net.fetchPinnedCa(link.origin, it) }
        /**
         * The name is trimmed and capped at 100 characters. If blank, it falls back to the device
         * model, then the device name.
         */
        val base = name.trim().take(100).ifEmpty { device.model.ifEmpty { device.name } }
        val org = pairOne(link.origin, link.code, ca, base, withPhone = null, elvilioAccount = false)
        val aOrigin = link.accountOrigin
        val aCode = link.accountCode
        if (aOrigin == null || aCode == null) return Paired(org)
        return try {
            val acct = linkOrPair(aOrigin, aCode, ca, base, org.phoneId)
            // The org row was already saved by pairOne. It is saved again to record the account
            // tag.
            val withAcct = org.copy(accountOf = acct.id)
            store.save(withAcct)
            Paired(withAcct)
        } catch (e: UpdateNeededException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This falls back to toString so a failure always yields a non-null accountProblem.
            Paired(org, e.message ?: e.toString())
        }
    }

    /** Link an existing account phone of [origin] via /auth/phones/link,
     * else pair a fresh account phone. A 409 moves on to the next candidate
     * (or a fresh phone); a removed phone is dropped locally and skipped;
     * any other API error surfaces. */
    private suspend fun linkOrPair(
        origin: String, code: String, ca: String?, name: String, orgPhone: String,
    ): Account {
        // Only account phones of the same origin are tried. With none, a fresh account phone is
        // paired.
        for (a in store.list().filter { it.elvilioAccount && it.origin == origin }) {
            val api = ElvilioApi(net.client(a.caPem), a.origin)
            try {
                Session(a, api, keys).call(
                    "POST", "/auth/phones/link",
                    buildJsonObject { put("code", code); put("with_phone", orgPhone.toLong()) })
                return a
            } catch (e: ApiException) {
                // A 409 moves on to the next candidate, or to a fresh pairing once the list is
                // exhausted.
                if (e.status != 409) throw e
            } catch (_: PhoneRemovedException) {
                // The phone is gone on the server: drop its keys and row, move on.
                keys.delete(a.id); store.remove(a.id)
            }
        }
        return pairOne(origin, code, ca, name, withPhone = orgPhone.toLongOrNull(), elvilioAccount = true)
    }

    /** Check the server's version floor, generate keys, enroll one phone and
     * save the resulting account via [replacing]. The generated keys are
     * deleted if enrolling or saving fails. */
    private suspend fun pairOne(
        origin: String, code: String, ca: String?, name: String,
        withPhone: Long?, elvilioAccount: Boolean,
    ): Account {
        val api = ElvilioApi(net.client(ca), origin)

        // The version check runs before keys.generate, so a rejected build leaves no keys behind.
        val realm = checkVersion(api, device.appVersion)  // BEFORE any key exists: a too-old build enrolls nothing
        // Id is "a" plus 16 lowercase hex digits, two per random byte. Masking with 0xff keeps
        // signed bytes positive, so byte -1 becomes "ff" rather than "-1".
        val id = "a" + Random.nextBytes(8).joinToString("") { ((it.toInt() and 0xff).toString(16)).padStart(2, '0') }
        val k = keys.generate(id)
        try {
            val result = elvilioJson.decodeFromString<PairResult>(api.call("POST", "/auth/phones/pair",
                elvilioJson.encodeToJsonElement(PairRequest.serializer(),
                    PairRequest(code, name, device.platform, device.model, device.appVersion,
                        deviceKey = k.device, approvalKey = k.approval,
                        withPhone = withPhone))))
            val acct = Account(
                id = id,
                origin = origin,
                phoneId = result.phone.id,
                username = result.login.username,
                display = result.login.display,
                orgName = if (elvilioAccount) "" else result.org.name,
                totpSealed = result.totp?.let { box.seal(Totp.base32(it.secret)) } ?: "",
                totpDigits = result.totp?.digits ?: 6,
                totpPeriod = result.totp?.period ?: 30,
                caPem = ca,
                phoneName = result.phone.name,
                lockS = realm.app?.lockS,
                openConfirm = realm.app?.openConfirm,
                push = realm.app?.push,
                elvilioAccount = elvilioAccount,
                pairedAt = epochSeconds(),
            )
            return replacing(acct)
        } catch (e: Exception) {
            // This also covers a failed save in replacing, so a failed pairing keeps no keys.
            keys.delete(id)  // drop the keys of a failed pairing
            throw e
        }
    }

    /** A fresh org pairing replaces earlier non-account phones with the same
     * origin and username: the new account takes over their ids as former
     * ids, plus their last inbox, site and account link. The old phones are
     * unpaired on the server best-effort and always removed locally along
     * with their keys. Account phones are never replaced. */
    private suspend fun replacing(acct: Account): Account {
        // The new id is excluded so the account never replaces itself.
        val old = if (acct.elvilioAccount) emptyList() else store.list().filter {
            !it.elvilioAccount && it.id != acct.id && it.origin == acct.origin && it.username == acct.username
        }
        // Former ids chain through earlier replacements. If old phone A had formerIds [B], the new
        // account gets [A, B]. For inbox, site and account link, the first non-null in store order
        // wins.
        val moved = acct.copy(
            formerIds = old.flatMap { listOf(it.id) + it.formerIds },
            lastInbox = old.firstNotNullOfOrNull { it.lastInbox },
            site = old.firstNotNullOfOrNull { it.site },
            accountOf = old.firstNotNullOfOrNull { it.accountOf },
        )
        store.save(moved)
        for (a in old) {
            try { Session(a, ElvilioApi(net.client(a.caPem), a.origin), keys).unpair() }
            catch (_: Exception) {}  // best-effort: the phone is removed locally regardless
            keys.delete(a.id)
            store.remove(a.id)
        }
        return moved
    }

    companion object {
        /** Fetch the realm and enforce the app's minimum version, throwing
         * [UpdateNeededException] when [appVersion] is older. Returns the
         * realm. Network errors propagate unchanged. */
        suspend fun checkVersion(api: ElvilioApi, appVersion: String): Realm {
            val realm = elvilioJson.decodeFromString<Realm>(api.call("GET", "/auth/realm"))
            // With no app section or no minVersion, no floor is enforced.
            realm.app?.minVersion?.let { floor ->
                if (versionOlder(appVersion, floor))
                    throw UpdateNeededException(floor)
            }
            return realm
        }
    }
}
