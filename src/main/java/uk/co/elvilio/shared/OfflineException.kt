package uk.co.elvilio.shared

/** Thrown when the server can't be reached, so "offline" is told apart from a server rejection. */
class OfflineException(cause: Throwable) :
    Exception("Can't reach the elvilio server.", cause)
