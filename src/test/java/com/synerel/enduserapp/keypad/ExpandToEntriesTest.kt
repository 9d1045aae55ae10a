/*
 * Checks expandToEntries, which turns a typed number and an optional keyword into a list of
 * (number, amount) pairs. The tests cover plain and reversed three-digit numbers, series keywords
 * that add one digit to two typed ones, one-digit keywords that fill the other positions, and
 * keywords that yield a fixed set whatever is typed.
 */
package com.synerel.enduserapp.keypad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpandToEntriesTest {
    /**
     * Sets the last argument to false and defaults amount 100, reverse 0 and no reversal, so each
     * test passes only what it varies.
     */
    private fun expand(number: String, keyword: String?, amount: Int = 100, reverse: Int = 0, isReverse: Boolean = false) =
        expandToEntries(number, keyword, amount, reverse, isReverse, false)

    @Test
    fun plainAndReverseNumbers() {
        assertEquals(listOf("123" to 100), expand("123", null))
        // Without a keyword, a two-digit number gives no entries, and neither does an amount of
        // zero.
        assertTrue(expand("12", null).isEmpty())
        assertTrue(expand("123", null, amount = 0).isEmpty())
        // With isReverse, three distinct digits give all 3! = 6 orders.
        assertEquals(setOf("123", "132", "213", "231", "312", "321"), expand("123", null, isReverse = true).map { it.first }.toSet())
        // repeated digits collapse: 112 has three orders
        assertEquals(3, expand("112", null, isReverse = true).size)
        // the typed number keeps the amount, the other orders take the reverse amount
        val split = expand("123", null, amount = 500, reverse = 100, isReverse = true).toMap()
        assertEquals(500, split["123"])
        assertEquals(100, split["321"])
        // 1000 is 500 for 123 plus 5 other orders at 100 each.
        assertEquals(1000, split.values.sum())
    }

    @Test
    fun seriesKeywordsNeedTwoDigits() {
        // Each series keyword puts 0..9, in that order, before, after or between the two typed
        // digits, so there are ten entries each time.
        assertEquals((0..9).map { "${it}45" }, expand("45", "ရှေ့စီးရီး").map { it.first })
        assertEquals((0..9).map { "45$it" }, expand("45", "နောက်စီးရီး").map { it.first })
        assertEquals((0..9).map { "4${it}5" }, expand("45", "လယ်စီးရီး").map { it.first })
        // A series keyword with only one digit yields nothing.
        assertTrue(expand("4", "ရှေ့စီးရီး").isEmpty())
    }

    @Test
    fun singleDigitKeywords() {
        // One digit with this keyword fills the two places after it, giving 700..799 in order.
        assertEquals((0..99).map { "7" + it.toString().padStart(2, '0') }, expand("7", "ထိပ်").map { it.first })
        assertEquals(100, expand("7", "နောက်").count { it.first.endsWith("7") })
        assertEquals(100, expand("7", "လယ်").count { it.first[1] == '7' })
        // 271 is the 1000 three-digit numbers minus the 9 × 9 × 9 = 729 that have no 7.
        assertEquals(271, expand("7", "အပါ").size)
        val brake = expand("5", "ဘရိတ်")
        assertEquals(100, brake.size)
        // For each of the 100 pairs of leading digits exactly one last digit makes the digit sum
        // end in 5, hence 100 entries.
        assertTrue(brake.all { e -> e.first.sumOf { it.digitToInt() } % 10 == 5 })
        assertTrue(expand("", "ထိပ်").isEmpty())
    }

    @Test
    fun fixedSetKeywords() {
        // 90 is ten repeated digits times nine other digits, the same count as the other double
        // keywords.
        assertEquals(90, expand("", "ရှေ့ပူး").size)
        assertTrue(expand("", "နောက်ပူး").all { it.first[1] == it.first[2] && it.first[0] != it.first[1] })
        assertTrue(expand("", "အခွ").all { it.first[0] == it.first[2] && it.first[0] != it.first[1] })
        // Triples come in order 000, 111 … 999, and the next keyword gives 100 … 900.
        assertEquals((0..9).map { "$it$it$it" }, expand("", "ထွိုင်").map { it.first })
        assertEquals((1..9).map { "${it}00" }, expand("", "ရာပြည်.").map { it.first })
        // Each digit before the slash is paired with each digit after it, both ways round, as
        // two-digit entries.
        assertEquals(listOf("13", "31", "14", "41", "23", "32", "24", "42"), expand("12/34", "အကပ်").map { it.first })
        // The repeated 1 in 112 collapses, leaving the two orders of 1 and 2.
        assertEquals(listOf("12", "21"), expand("112", "ခွေ").map { it.first })
        // every keyword entry takes the amount as it is
        assertTrue(expand("7", "ထိပ်", amount = 250).all { it.second == 250 })
    }
}
