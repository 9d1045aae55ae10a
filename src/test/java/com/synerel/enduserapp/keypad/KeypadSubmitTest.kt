/*
 * Tests the submit path of KeypadActivity against the in-process backend seeded as noted above.
 * Numbers are typed as hardware keys, Submit is pressed and then confirmed in a dialog, and the
 * voucher the backend stored is checked. Further tests cover closed numbers dropped after a
 * warning, break limits that lower or refuse amounts, a backend rejection that keeps the entries,
 * and adding items to an existing voucher.
 */
package com.synerel.enduserapp.keypad

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.synerel.enduserapp.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Seeded session 1: 555 and 444 closed, front number 9, break amounts 321 = 1000 and 777 = 300
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class KeypadSubmitTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by launch from inside onActivity; the reflection helpers read this instance.
     */
    private lateinit var activity: KeypadActivity

    /**
     * Reads a private field of the activity by name, unchecked, so a wrong name or type fails at
     * run time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        KeypadActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /**
     * Extras must be Int or Boolean; any other value fails the cast.
     */
    private fun launch(vararg extras: Pair<String, Any>, sold: Boolean = false) {
        val intent = Intent(ctx, KeypadActivity::class.java).putExtra("sub_user_id", 3).putExtra("sub_user_name", "Aung")
            .putExtra("parent_user_id", 10).putExtra("session_id", 1).putExtra("session_name", "Morning")
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean) }
        ActivityScenario.launch<KeypadActivity>(intent).onActivity { activity = it }
        // Returns only once the activity has loaded closed numbers, front numbers and break
        // amounts, and, for sold = true, current amounts; otherwise checks could run before those
        // lists arrive.
        waitFor {
            field<List<*>>("closedNumbers").isNotEmpty() && field<List<*>>("frontNumbers").isNotEmpty() &&
                field<Map<*, *>>("breakAmounts").isNotEmpty() && (!sold || field<Map<*, *>>("currentAmounts").isNotEmpty())
        }
    }

    private fun keys(text: String) {
        // Only digits, Enter and S are mapped.
        text.forEach { c ->
            val code = when (c) {
                '\n' -> KeyEvent.KEYCODE_ENTER
                'S' -> KeyEvent.KEYCODE_S
                else -> KeyEvent.KEYCODE_0 + c.digitToInt()
            }
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        }
        compose.waitForIdle()
    }

    /**
     * The first Submit is the on-screen button and the second is the one inside the confirmation
     * dialog.
     */
    private fun submit() {
        compose.onNode(hasText("Submit") and !hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Submit") and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * Text of the most recent dialog's message view.
     */
    private fun dialogMessage(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * The cast to appcompat's AlertDialog gives access to its buttons by DialogInterface constant.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
    }

    /**
     * Items of the voucher the backend stored most recently.
     */
    private fun savedItems() = backend.vouchers.last().items

    @Test
    fun submitSavesTheVoucher() {
        launch()
        keys("123\n500\n456\n200\n")
        submit()
        waitFor { activity.isFinishing }
        // The total 700 is 500 + 200, and this is voucher 1 for sub-user 3 in session 1.
        assertEquals(listOf("123" to 500, "456" to 200), savedItems())
        assertEquals("စာရင်းတင်ပြီးပါပြီ - Voucher #1 (စုစုပေါင်း: 700)", ShadowToast.getTextOfLatestToast())

        // S on a hardware keyboard submits too
        launch()
        keys("246\n100\nS")
        waitFor { activity.isFinishing }
        assertEquals(listOf("246" to 100), savedItems())
        // A second voucher by the same sub-user in the same session gets number 2.
        assertEquals("စာရင်းတင်ပြီးပါပြီ - Voucher #2 (စုစုပေါင်း: 100)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closedNumbersAreLeftOut() {
        launch()
        // 555 is closed in the seed, so the dialog names it and confirming sends only 123.
        keys("555\n100\n123\n200\n")
        submit()
        assertTrue(dialogMessage().contains("555"))
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { activity.isFinishing }
        assertEquals(listOf("123" to 200), savedItems())
    }

    @Test
    fun allClosedSendsNothing() {
        launch()
        keys("444\n100\n")
        submit()
        assertTrue(dialogMessage().contains("444"))
        answer(DialogInterface.BUTTON_POSITIVE)
        Thread.sleep(200)
        waitFor { true }
        // With every number closed, nothing is stored and the activity stays open.
        assertTrue(backend.vouchers.isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun breakLimitsReduceOrRefuse() {
        // Another sub-user (5) has already sold 600 of 321 and 300 of 777, against break amounts
        // of 1000 and 300.
        addVoucher(5, "321" to 600, "777" to 300)
        launch(sold = true)
        keys("321\n500\n777\n100\n912\n100\n246\n100\n")
        submit()
        val message = dialogMessage()
        // 321 has 1000 − 600 = 400 left, so 500 is cut to 400; 777 has 0 left and 912 starts with
        // front number 9, so both are refused.
        assertTrue(message, message.contains("321 : 400 Ks"))
        assertTrue(message, message.contains("777 (100 Ks)"))
        assertTrue(message, message.contains("912 (100 Ks)"))
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { activity.isFinishing }
        // The stored list holds 246 and then the reduced 321; 777 and 912 are absent.
        assertEquals(listOf("246" to 100, "321" to 400), savedItems())
    }

    @Test
    fun breakLimitRuleAtItsEdges() {
        addVoucher(5, "321" to 600)
        launch(sold = true)
        // Calls the private checkBreakLimitForNumber by reflection; its callback receives ok, the
        // allowed amount, a text and whether to confirm.
        val check = KeypadActivity::class.java.getDeclaredMethod(
            "checkBreakLimitForNumber", String::class.java, Int::class.java, Function4::class.java
        ).apply { isAccessible = true }
        // Returns what the callback received, or an empty list if it was not called before invoke
        // returned.
        fun check(number: String, amount: Int): List<Any> {
            var result = listOf<Any>()
            check.invoke(activity, number, amount, { ok: Boolean, amt: Int, _: String, confirm: Boolean -> result = listOf(ok, amt, confirm) })
            return result
        }
        assertEquals(listOf(true, 400, false), check("321", 400))      // exactly what is left
        assertEquals(listOf(false, 0, false), check("321", 1))         // the pending 400 filled it
        // The accepted 400 is recorded as pending, and clearing it lets the next checks start from
        // the sold 600 only.
        assertEquals(400, activity.localPendingAmounts["321"])
        activity.clearLocalPendingAmounts()
        assertEquals(listOf(true, 400, true), check("321", 401))       // one over: reduced
        assertEquals(listOf(true, 50000, true), check("888", 50001))  // the default limit
        assertEquals(listOf(false, 0, false), check("555", 1))         // closed
        assertEquals(listOf(false, 0, false), check("912", 1))         // front number
        // The front-number check does not apply to a one-digit number, so "9" passes.
        assertEquals(listOf(true, 1, false), check("9", 1))            // one digit has no front
    }

    @Test
    fun rejectedReplyKeepsTheEntries() {
        launch()
        // 246 is closed on the backend only after launch has loaded the closed list, so the
        // activity sends it and the backend answers "rejected".
        backend.sessions.getValue(1).closed.add("246")
        keys("246\n100\n")
        submit()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog: Dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("All numbers are closed", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(activity.isFinishing)
        // The entry is still in the list after the rejection.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("246"))
        assertTrue(backend.vouchers.isEmpty())
    }

    @Test
    fun addsItemsToAnExistingVoucher() {
        // The existing voucher belongs to sub-user 3 and already holds 111.
        addVoucher(3, "111" to 100)
        val voucher = backend.vouchers.single()
        launch("voucher_id" to voucher.id, "is_add_to_voucher" to true)
        keys("222\n300\n333\n400\n")
        submit()
        waitFor { activity.isFinishing }
        // The new items are appended to the same voucher, and no second voucher is created.
        assertEquals(listOf("111" to 100, "222" to 300, "333" to 400), voucher.items)
        assertEquals(1, backend.vouchers.size)
        assertEquals("စာရင်း 2 ခု ထပ်တိုးပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
    }
}
