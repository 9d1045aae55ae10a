package com.synerel.enduserapp

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.synerel.enduserapp.keypad.KeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubUserTest : BackendTest() {

    private fun launch(vararg extras: Pair<String, Any>): AddSubUserActivity {
        val intent = Intent(ctx, AddSubUserActivity::class.java).putExtra("parent_user_id", 10)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(AddSubUserActivity::class.java, intent).setup().get()
    }

    private fun AddSubUserActivity.type(name: String) = findViewById<TextInputEditText>(R.id.etUsername).setText(name)

    @Test
    fun addShowsNextIdAndSaves() {
        addSubUser("Aung")
        val activity = launch()
        waitFor { activity.findViewById<TextView>(R.id.tvNextId).text == "2" }

        activity.type("Mya")
        activity.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitFor { activity.isFinishing }
        assertEquals(listOf("Aung", "Mya"), backend.subUsers.map { it.username })
        assertEquals(2, backend.subUsers[1].displayId)
        assertEquals(1, backend.subUsers[1].isActive)
    }

    @Test
    fun emptyNameAndInactiveAccountAreRefused() {
        val activity = launch()
        activity.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        assertEquals("အမည်ထည့်ပေးပါ", ShadowToast.getTextOfLatestToast())

        prefs.edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        activity.type("Mya")
        activity.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        Thread.sleep(200)
        waitFor { true }
        assertFalse(activity.isFinishing)
        assertTrue(backend.subUsers.isEmpty())
    }

    @Test
    fun editUpdatesTheSubUser() {
        val id = addSubUser("Aung")
        val activity = launch("id" to id, "display_id" to 1, "username" to "Aung", "is_active" to 1)
        assertEquals("1", activity.findViewById<TextView>(R.id.tvNextId).text.toString())
        activity.type("Aung Aung")
        activity.findViewById<FloatingActionButton>(R.id.btnSave).performClick()
        waitFor { activity.isFinishing }
        assertEquals("Aung Aung", backend.subUsers.single().username)
    }

    @Test
    fun suggestionsAndPlusOpenTheKeypad() {
        val existing = addSubUser("Kyaw Kyaw")
        val activity = launch()
        waitFor { activity.findViewById<TextView>(R.id.tvNextId).text == "2" }

        val suggestions = activity.findViewById<RecyclerView>(R.id.rvSuggestions)
        // the sub-user list comes in its own request; typing again filters what has arrived
        waitFor { activity.type("kyaw"); suggestions.visibility == View.VISIBLE }
        suggestions.measure(0, 0); suggestions.layout(0, 0, 1000, 1000)
        val row = suggestions.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Kyaw Kyaw", (row as TextView).text.toString())
        row.performClick()
        assertEquals("Kyaw Kyaw", activity.findViewById<TextInputEditText>(R.id.etUsername).text.toString())

        activity.findViewById<ImageView>(R.id.btnAdd).performClick()
        val keypad = shadowOf(activity).nextStartedActivity
        assertEquals(KeypadActivity::class.java.name, keypad.component!!.className)
        assertEquals(existing, keypad.getIntExtra("sub_user_id", 0))
        assertEquals("Kyaw Kyaw", keypad.getStringExtra("sub_user_name"))
        assertEquals(10, keypad.getIntExtra("parent_user_id", 0))
        assertEquals(1, keypad.getIntExtra("session_id", 0))

        activity.type("Zaw")
        activity.findViewById<ImageView>(R.id.btnAdd).performClick()
        waitFor { backend.subUsers.size == 2 }
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(backend.subUsers[1].id, shadowOf(activity).nextStartedActivity.getIntExtra("sub_user_id", 0))

        prefs.edit().putBoolean("SELECTED_SESSION_IS_ACTIVE", false).commit()
        activity.findViewById<ImageView>(R.id.btnAdd).performClick()
        assertEquals("ရောင်းချိန်ကို ပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
