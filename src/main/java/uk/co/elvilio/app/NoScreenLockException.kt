package uk.co.elvilio.app

/**
 * No screen lock is set on this phone, so there is nothing to confirm an approval against.
 */
class NoScreenLockException(cause: Throwable) : Exception(
    "Set a screen lock on this phone first (a PIN, pattern or password, and a " +
        "fingerprint or face if you like): approving a sign-in asks for it.",
    cause,
)
