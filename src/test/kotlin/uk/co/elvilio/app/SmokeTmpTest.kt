package uk.co.elvilio.app

import org.junit.Test

class SmokeTmpTest : AppTest() {
    @Test fun starts() { unlock(); waitFor("Harbour Works") }
}
