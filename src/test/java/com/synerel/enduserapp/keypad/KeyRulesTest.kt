/*
 * Sends key events straight into KeypadKeyCollector under Robolectric and reads back the Compose
 * states it writes: the number, the chosen keyword, the active field, the amount and the entry
 * list. type() resets number, keyword and field before each sequence but leaves amount and entries
 * alone, so calls within one test build on each other in order.
 */
package com.synerel.enduserapp.keypad

import android.view.KeyEvent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyRulesTest {
    private val number = mutableStateOf("")
    private val amount = mutableStateOf("")
    private val field = mutableStateOf(ActiveField.Number)
    private val keyword = mutableStateOf<String?>(null)
    private val entries = mutableStateListOf<UiEntry>()
    /**
     * Only number, amount, field, keyword and entries are read back; the other arguments are fresh
     * states or fixed values that no assertion inspects.
     */
    private val collector = KeypadKeyCollector(
        number, amount, mutableStateOf(""), field, keyword, mutableStateOf(false), mutableStateOf(false),
        mutableStateOf(false), mutableStateOf(true), mutableStateOf(0), mutableStateOf(""), mutableStateListOf(), entries,
        ApplicationProvider.getApplicationContext(), null, null, { _, _, _ -> }
    )

    /**
     * Maps each test character to a key code; digits use KEYCODE_0 + digit because
     * KEYCODE_0..KEYCODE_9 are consecutive, and a character not listed and not a digit makes
     * digitToInt throw.
     */
    private fun type(keys: String): Triple<String, String?, ActiveField> {
        number.value = ""; keyword.value = null; field.value = ActiveField.Number
        // runBlocking lets emit run as a suspend call and returns only after every key has been
        // sent.
        runBlocking {
            keys.forEach { c ->
                val code = when (c) {
                    '-' -> KeyEvent.KEYCODE_MINUS
                    '+' -> KeyEvent.KEYCODE_PLUS
                    'a' -> KeyEvent.KEYCODE_A
                    '*' -> KeyEvent.KEYCODE_STAR
                    '.' -> KeyEvent.KEYCODE_PERIOD
                    'B' -> KeyEvent.KEYCODE_B
                    '<' -> KeyEvent.KEYCODE_DEL
                    '\n' -> KeyEvent.KEYCODE_ENTER
                    else -> KeyEvent.KEYCODE_0 + c.digitToInt()
                }
                collector.emit(KeyEvent(KeyEvent.ACTION_DOWN, code))
            }
        }
        return Triple(number.value, keyword.value, field.value)
    }

    @Test
    fun numberKeysPickKeywords() {
        // "++" picks a keyword with no digits at all and moves straight to the amount.
        assertEquals(Triple("", "ရှေ့ပူး", ActiveField.Amount), type("++"))
        // A trailing "-" and a "-" on both sides of the digits pick different keywords.
        assertEquals(Triple("12", "ထိပ်", ActiveField.Amount), type("12-"))
        assertEquals(Triple("12", "လယ်", ActiveField.Amount), type("-12-"))
        // "a" before the digits, and "*" and "a" around them, pick series keywords; Enter ends the
        // number and moves to the amount.
        assertEquals(Triple("12", "နောက်စီးရီး", ActiveField.Amount), type("a12\n"))
        assertEquals(Triple("12", "လယ်စီးရီး", ActiveField.Amount), type("*12a\n"))
        assertEquals(Triple("7", "နောက်", ActiveField.Amount), type("-7\n"))
        // "a" with no digits stays in the number as text and picks no keyword.
        assertEquals(Triple("a", null, ActiveField.Amount), type("a\n"))
        // a one-digit keyword takes the next digit as the whole number
        assertEquals(Triple("5", "ဘရိတ်", ActiveField.Amount), type("B5"))
        // a dot cannot start a number or follow another dot
        assertEquals(Triple("1.2", null, ActiveField.Number), type(".1..2"))
        // DEL on an empty amount goes back and discards the number
        assertEquals(Triple("", null, ActiveField.Number), type("12\n<"))
    }

    @Test
    fun theAmountIsKeptUntilANewOneIsTyped() {
        // The second Enter on an empty amount reuses 500 from the previous entry.
        type("123\n500\n")
        type("456\n\n")
        assertEquals(listOf("123" to 500, "456" to 500), entries.map { it.numLabel to it.amount })
        type("789\n2\n")
        // A newly typed amount replaces the remembered one.
        assertEquals("2", amount.value)
        assertEquals("789" to 2, entries.last().let { it.numLabel to it.amount })
    }
}
