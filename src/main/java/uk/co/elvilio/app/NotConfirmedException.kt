package uk.co.elvilio.app

/** The phone could not confirm its user. */
class NotConfirmedException(message: String) : Exception(message)
