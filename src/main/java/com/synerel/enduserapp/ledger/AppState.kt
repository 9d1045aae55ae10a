package com.synerel.enduserapp.ledger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The payout ledger: the selected session's sold amount per number, and the payout for each
 * (amount × USER_COMPENSATION). The figures live beside appContext, so every AppState instance
 * shows the same ledger.
 */
class AppState {
    /** (number, amount) in number order; null until loaded. */
    val numbers: List<Pair<String, Int>>? get() = ledger.value

    val compensation: Int
        get() = appContext?.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)?.getInt("USER_COMPENSATION", 500) ?: 500

    fun payout(amount: Int): Int = amount * compensation

    fun amountOf(number: String): Int = numbers?.firstOrNull { it.first == number }?.second ?: 0

    /** Fetches the ledger from get_admin_aggregated_numbers.php. */
    fun load() {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("BASE_URL", null) ?: "https://keypad-backend.example/backend/"
        val adminId = prefs.getInt("ADMIN_ID", 0)
        val sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        val handler = Handler(Looper.getMainLooper())

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val url = URL("${baseUrl}get_admin_aggregated_numbers.php?admin_id=$adminId&session_id=$sessionId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    val rows = mutableListOf<Pair<String, Int>>()
                    val data = json.optJSONObject("data")
                    if (json.optBoolean("success", false) && data != null) {
                        data.keys().forEach { rows.add(it.padStart(3, '0') to data.getInt(it)) }
                    }
                    handler.post { ledger.value = rows.sortedBy { it.first } }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    companion object {
        /** The application context, set by the first ledger screen. */
        var appContext: Context? = null

        private val ledger = mutableStateOf<List<Pair<String, Int>>?>(null)
    }
}
