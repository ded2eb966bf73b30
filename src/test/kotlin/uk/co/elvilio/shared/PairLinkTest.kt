package uk.co.elvilio.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairLinkTest {
    private val hex = "0123456789abcdef".repeat(4)

    @Test fun acceptsTheLinkForms() {
        assertEquals(PairLink("https://srv.example", "abc", null),
            PairLink.parse("  ELVILIO://PAIR?s=https://Srv.Example/&c=abc&ca=&&#ignored  "))
        // s is percent-decoded and keeps its port, + in c decodes to a space, and ca comes back
        // lowercase.
        assertEquals(PairLink("https://srv.example:8443", "a b+/", hex, "https://id.example", "x y"),
            PairLink.parse("elvilio://pair?s=https%3A%2F%2Fsrv.example:8443&c=a+b%2B%2F&ca=${hex.uppercase()}&a=https://id.example&ac=x%20y"))
    }

    @Test fun refusesAnyMalformedLink() {
        val ok = "s=https://srv.example&c=abc"
        listOf(
            "https://srv.example/pair?$ok", "elvilio://pair?c=abc", "elvilio://pair?s=https://srv.example",
            "elvilio://pair?s=https://srv.example&c", "elvilio://pair?s=https://srv.example&c=${"x".repeat(201)}",
            "elvilio://pair?s=http://srv.example&c=abc",
            "elvilio://pair?s=https://srv.example/p&c=abc", "elvilio://pair?s=https://u@srv.example&c=abc",
            "elvilio://pair?s=https://srv.example?x&c=abc", "elvilio://pair?s=https://srv%20x&c=abc",
            "elvilio://pair?$ok&ca=${hex.drop(1)}", "elvilio://pair?$ok&ca=${hex.dropLast(1)}g",
            "elvilio://pair?$ok&a=https://id.example", "elvilio://pair?$ok&ac=x",
            "elvilio://pair?$ok&a=http://id.example&ac=x", "elvilio://pair?$ok&a=https://id.example&ac=",
            "elvilio://pair?$ok&c=again", "elvilio://pair?$ok&x=%4", "elvilio://pair?$ok&x=%zz",
        ).forEach { assertNull(it, PairLink.parse(it)) }
        // The bare s and c pair parses on its own, so each refusal above comes from its one
        // change.
        assertEquals("abc", PairLink.parse("elvilio://pair?$ok")?.code)
    }
}
