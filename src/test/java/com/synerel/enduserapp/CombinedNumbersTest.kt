package com.synerel.enduserapp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Seeded session 1 has the winning number 123
@RunWith(RobolectricTestRunner::class)
class CombinedNumbersTest : BackendTest() {

    private fun launch(subUserId: Int): CombinedNumbersActivity {
        val intent = Intent(ctx, CombinedNumbersActivity::class.java).putExtra("sub_user_id", subUserId).putExtra("sub_user_name", "Aung")
        return Robolectric.buildActivity(CombinedNumbersActivity::class.java, intent).setup().get()
    }

    /** The shown rows as (number text, background colour); every other child is a divider. */
    private fun CombinedNumbersActivity.rows(): List<Pair<String, Int>> {
        val container = findViewById<LinearLayout>(R.id.itemsContainer)
        return (0 until container.childCount step 2).map {
            val row = container.getChildAt(it) as LinearLayout
            (row.getChildAt(1) as TextView).text.toString() to (row.background as ColorDrawable).color
        }
    }

    @Test
    fun winningAndTutNumbersFirstThenServerOrder() {
        val aung = addSubUser("Aung")
        addVoucher(aung, "500" to 200, "321" to 100, "050" to 5)
        addVoucher(aung, "123" to 50, "321" to 100)
        addVoucher(addSubUser("Mya"), "777" to 1000)
        val activity = launch(aung)
        waitFor { activity.rows().size == 4 }

        val red = android.graphics.Color.parseColor("#FFCDD2")
        val yellow = android.graphics.Color.parseColor("#FFF9C4")
        assertEquals(listOf("🏆 123" to red, "321" to yellow, "050" to 0, "500" to 0), activity.rows())
        val total = activity.findViewById<TextView>(R.id.tvGrandTotal)
        assertTrue(total.text.toString().contains("455 KS ▼"))

        total.performClick()
        assertEquals(listOf("050", "123", "321", "500"), activity.rows().map { it.first })
        assertTrue(activity.rows().all { it.second == 0 })
        assertTrue(total.text.toString().contains("455 KS ▲"))

        activity.findViewById<TextView>(R.id.btnCopy).performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        val lines = clip.lines().filter { it.startsWith("1 ") || it.startsWith("4 ") }
        assertEquals(listOf("1       050           5", "4       500           200"), lines)
        assertTrue(clip.contains("455 KS"))
    }

    @Test
    fun closesWithoutSubUser() {
        val intent = Intent(ctx, CombinedNumbersActivity::class.java)
        assertTrue(Robolectric.buildActivity(CombinedNumbersActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun tutNumbersArePermutationsAndNeighbours() {
        val activity = launch(addSubUser("Aung"))
        val tut = CombinedNumbersActivity::class.java.getDeclaredMethod("calculateTutNumbers", String::class.java)
            .apply { isAccessible = true }
        fun tut(n: String) = tut.invoke(activity, n) as Set<*>
        assertEquals(setOf("132", "213", "231", "312", "321", "122", "124"), tut("123"))
        assertEquals(setOf("121", "211", "111", "113"), tut("112"))
        assertEquals(setOf("001"), tut("000"))
        assertEquals(setOf("998"), tut("999"))
        assertEquals(emptySet<String>(), tut("12"))
    }
}
