package com.synerel.enduserapp.store

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The selected sales date and session, from the "UserPrefs" preferences that the activities use.
 */
object SellerPrefs {
    /** SELECTED_DATE, or today as yyyy-MM-dd when none is selected. */
    fun getSelectedDate(ctx: Context): String {
        val selected = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("SELECTED_DATE", "") ?: ""
        return selected.ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) }
    }

    /** The selected session's id (SELECTED_SESSION_ID). */
    fun getCurrentSalesTimeId(ctx: Context): String =
        ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("SELECTED_SESSION_ID", 0).toString()
}
