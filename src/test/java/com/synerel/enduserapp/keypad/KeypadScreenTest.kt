/*
 * Launches KeypadActivity with a sub-user and session in its intent and drives it two ways: by
 * tapping on-screen keys and by dispatching hardware key events. After each step it checks the
 * entries in the scrollable list and the running total. Each test depends on the entries left by
 * its earlier steps, so the expected totals accumulate.
 */
package com.synerel.enduserapp.keypad

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.synerel.enduserapp.BackendTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone-sized screen, so that the entry list has room above the keypad
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class KeypadScreenTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The extras name sub-user 3 of parent 10 and session 1.
     */
    private fun launch(): ActivityScenario<KeypadActivity> = ActivityScenario.launch(
        Intent(ctx, KeypadActivity::class.java).putExtra("sub_user_id", 3).putExtra("sub_user_name", "Aung")
            .putExtra("parent_user_id", 10).putExtra("session_id", 1).putExtra("session_name", "Morning")
    )

    /**
     * Excludes nodes inside the scrollable entry list, so a key label such as "45" does not also
     * match an entry; the unmerged tree exposes text inside buttons.
     */
    private fun key(label: String) = compose.onNode(hasText(label) and !hasAnyAncestor(hasScrollAction()), useUnmergedTree = true)

    private fun tap(vararg labels: String) = labels.forEach { key(it).performClick() }

    /**
     * Scrolls the list to the entry first, so an entry outside the visible part of the list can be
     * found.
     */
    private fun entry(number: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(number))
        .let { compose.onNodeWithText(number) }

    /**
     * The total appears after "= " inside a longer text, hence the substring match.
     */
    private fun assertTotal(total: Int) = compose.onNodeWithText("= $total", substring = true).assertExists()

    @Test
    fun onScreenKeysMakeEntries() {
        launch()
        // OK with no amount adds nothing and clears the input; DEL drops the last digit
        tap("4", "5", "6", "OK", "OK")
        // No scrollable node means the entry list is empty.
        compose.onNode(hasScrollAction()).assertDoesNotExist()
        assertTotal(0)
        tap("4", "5", "6", "ဖျက်")
        // After one delete, the typed number shows as "45".
        key("45").assertExists()
        tap("ဖျက်", "ဖျက်")

        // "5" then "00" types an amount of 500; six reversed orders × 500 = 3000.
        tap("1", "2", "3", "R", "5", "00", "OK")
        for (n in listOf("123", "132", "213", "231", "312", "321")) entry(n).assertExists()
        assertTotal(3000)

        // slash: the typed number at the first amount, its other orders at the second
        tap("4", "5", "6", "/", "2", "00", "/", "1", "00", "OK")
        entry("465").assertExists()
        // 456 takes 200 and its five other orders take 100 each, adding 700.
        assertTotal(3000 + 200 + 5 * 100)

        // One digit with this keyword gives 700..799, so 100 entries × 100 add 10000.
        tap("ထိပ်", "7", "1", "00", "OK")
        entry("700").assertExists()
        entry("799").assertExists()
        assertTotal(3700 + 100 * 100)

        // A long press removes one entry: 13700 − 100 = 13600.
        entry("799").performTouchInput { longClick() }
        compose.onNodeWithText("799").assertDoesNotExist()
        assertTotal(13600)

        // A long press on this key clears every entry.
        key("ရှင်းပါ").performTouchInput { longClick() }
        compose.onNodeWithText("700").assertDoesNotExist()
        assertTotal(0)
    }

    @Test
    fun hardwareKeysMakeEntries() {
        // Keys go through the activity's dispatchKeyEvent, and waitForIdle lets Compose catch up
        // before the checks.
        val scenario = launch()
        fun keys(vararg codes: Int) {
            scenario.onActivity { a -> codes.forEach { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) } }
            compose.waitForIdle()
        }
        keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_R,
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER)
        entry("321").assertExists()
        assertTotal(3000)

        // "--" picks the keyword of doubles followed by a digit: 9 entries of x d d
        keys(KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER)
        entry("011").assertExists()
        // After the keyword, "10" is the amount: 90 entries × 10 = 900.
        assertTotal(3000 + 90 * 10)

        // "+-" picks x y x
        keys(KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER)
        entry("101").assertExists()
        // The amount is 1 here, so 90 entries add 90.
        assertTotal(3900 + 90)

        // a trailing "a" gives the front series: 0..9 before the two digits
        keys(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER)
        entry("945").assertExists()
        assertTotal(3990 + 20)

        // Forward delete clears every entry.
        keys(KeyEvent.KEYCODE_FORWARD_DEL)
        assertTotal(0)
    }
}
