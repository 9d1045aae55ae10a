package com.synerel.enduserapp

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.synerel.enduserapp.keypad.KeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoucherTest : BackendTest() {

    private fun launch(subUserId: Int): VoucherListActivity {
        val intent = Intent(ctx, VoucherListActivity::class.java).putExtra("sub_user_id", subUserId).putExtra("sub_user_name", "Aung")
        return Robolectric.buildActivity(VoucherListActivity::class.java, intent).setup().get()
    }

    private fun VoucherListActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun VoucherListActivity.total() = findViewById<TextView>(R.id.tvTotalAmount).text.toString()

    @Test
    fun listsNewestFirstWithTotal() {
        val aung = addSubUser("Aung")
        addVoucher(aung, "123" to 500)
        addVoucher(aung, "456" to 1000, "789" to 500)
        addVoucher(aung, "111" to 9000, session = 2)
        val activity = launch(aung)
        waitFor { activity.rows().size == 2 }
        assertEquals(listOf("#02", "#01"), activity.rows().map { it.text(R.id.tvVoucherNo) })
        assertEquals("1,500 KS", activity.rows()[0].text(R.id.tvAmount))
        assertEquals("2,000 KS", activity.total())
        assertEquals(View.GONE, activity.rows()[0].findViewById<View>(R.id.tvSubUserName).visibility)

        val intent = Intent(ctx, VoucherListActivity::class.java)
        assertTrue(Robolectric.buildActivity(VoucherListActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun searchAndClear() {
        val aung = addSubUser("Aung")
        val mya = addSubUser("Mya Mya", creator = aung)
        addSubUser("Mya Other")
        addVoucher(aung, "123" to 500)
        addVoucher(mya, "456" to 700)
        val activity = launch(aung)
        waitFor { activity.rows().size == 1 }

        activity.findViewById<EditText>(R.id.etSearch).setText("mya")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor { activity.findViewById<TextView>(R.id.tvTitle).text.contains("\"mya\" (1 ") }
        val row = activity.rows().single()
        assertEquals("Mya Mya", row.text(R.id.tvSubUserName))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvSubUserName).visibility)
        assertEquals("700 KS", activity.total())

        activity.findViewById<ImageView>(R.id.btnClearSearch).performClick()
        waitFor { activity.findViewById<TextView>(R.id.tvTitle).text == "Aung - ဘောင်ချာများ" && activity.total() == "500 KS" }
        assertEquals("#01", activity.rows().single().text(R.id.tvVoucherNo))
    }

    @Test
    fun longPressDeletesOnlyWithinFiveMinutes() {
        val aung = addSubUser("Aung")
        addVoucher(aung, "123" to 500)
        addVoucher(aung, "456" to 700)
        backend.vouchers[0].createdAt -= 6 * 60 * 1000
        val activity = launch(aung)
        waitFor { activity.rows().size == 2 }

        activity.rows()[1].performLongClick()   // #01, six minutes old: a toast, no dialog
        assertNotNull(ShadowToast.getLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        activity.rows()[0].performLongClick()   // #02, made just now
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.rows().size == 1 }
        assertEquals(listOf(1), backend.vouchers.map { it.voucherNo })
    }

    @Test
    fun detailShowsItemsAndAddsThroughTheKeypad() {
        val aung = addSubUser("Aung")
        addVoucher(aung, "123" to 500, "456" to 250)
        val list = launch(aung)
        waitFor { list.rows().size == 1 }
        list.rows()[0].performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(backend.vouchers[0].id, opened.getIntExtra("voucher_id", 0))

        val detail = Robolectric.buildActivity(VoucherDetailActivity::class.java, opened).setup().get()
        val items = detail.findViewById<android.widget.LinearLayout>(R.id.itemsContainer)
        waitFor { items.childCount == 2 }
        assertEquals("456", ((items.getChildAt(1) as android.widget.LinearLayout).getChildAt(0) as TextView).text.toString())
        assertEquals("750 KS", detail.findViewById<TextView>(R.id.tvTotalAmount).text.toString())

        detail.findViewById<ImageView>(R.id.btnAdd).performClick()
        val keypad = shadowOf(detail).nextStartedActivity
        assertEquals(KeypadActivity::class.java.name, keypad.component!!.className)
        assertEquals(backend.vouchers[0].id, keypad.getIntExtra("voucher_id", 0))
        assertTrue(keypad.getBooleanExtra("is_add_to_voucher", false))
    }
}
