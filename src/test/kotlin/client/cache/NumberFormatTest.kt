/*
 * Checks two number formatters by their string output. Js5MasterProvider.intToString is tested
 * with and without a forced plus sign. LoginMessageLines.formatStackValue is tested for how its
 * colour and its K or M suffix change with the size of the value.
 */
package client.cache

import client.login.LoginMessageLines
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NumberFormatTest {

    @Test
    fun intToStringWritesSignAndDigits() {
        assertEquals("0", Js5MasterProvider.intToString(0, false).toString())
        assertEquals("-305", Js5MasterProvider.intToString(-305, false).toString())
        assertEquals("+42", Js5MasterProvider.intToString(42, true).toString())
        // Int.MIN_VALUE is the one int whose negation overflows, so the expected text pins all ten
        // digits and the sign.
        assertEquals("-2147483648", Js5MasterProvider.intToString(Int.MIN_VALUE, true).toString())
    }

    @Test
    fun formatStackValueAbbreviatesAtEachThreshold() {
        assertEquals("<col=ffff00>99999</col>", LoginMessageLines.formatStackValue(99999).toString())
        // 123456 gives 123K and 25999999 gives 25M, so the lower digits are cut off, not rounded.
        assertEquals("<col=ffffff>123K</col>", LoginMessageLines.formatStackValue(123456).toString())
        assertEquals("<col=ffffff>9999K</col>", LoginMessageLines.formatStackValue(9999999).toString())
        assertEquals("<col=00ff80>25M</col>", LoginMessageLines.formatStackValue(25999999).toString())
        assertEquals("<col=ffff00>-5</col>", LoginMessageLines.formatStackValue(-5).toString())
    }
}
