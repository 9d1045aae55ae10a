/*
 * Runs a keypad screen for entering number-and-amount entries against a session, enforcing closed
 * numbers, closed leading digits and per-number break limits before submitting the entries to a
 * backend. onCreate resolves the session and admin from the intent and shared preferences, starts
 * four background fetches whose results are posted back to the main thread into in-memory lists
 * and maps, and then hands the Compose KeypadScreen its callbacks for checking, releasing and
 * submitting entries. Hardware key presses reach the screen through a shared flow. Each check
 * reserves the granted amount in localPendingAmounts, which a successful submission clears just
 * before the activity finishes.
 */
package com.synerel.enduserapp.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.enduserapp.ledger.AppState
import com.synerel.enduserapp.store.CloseNumberStore
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONArray
import org.json.JSONObject

class KeypadActivity : ComponentActivity() {

    /**
     * Read on every access, so a BASE_URL saved in UserPrefs is used by later requests without a
     * restart; a missing value falls back to the built-in backend address.
     */
    private val BASE_URL: String
        get() = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("BASE_URL", null) ?: "https://keypad-backend.example/backend/"

    // Admin ID from SharedPreferences
    private var adminId: Int = 0

    /**
     * Stays null when construction fails in onCreate and after onDestroy; every use goes through a
     * safe call.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * Carries key-down events from dispatchKeyEvent to KeypadScreen. With no replay, an event
     * emitted while nothing collects is dropped; the 64-slot buffer lets tryEmit succeed without
     * suspending while a collector lags behind.
     */
    internal val externalKeyFlow = MutableSharedFlow<KeyEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )

    /**
     * Only key-down events for the listed digit, operator, editing and letter keys are forwarded
     * and consumed, so no focused view sees them; their key-up events and all other keys go to the
     * default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
                KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
                KeyEvent.KEYCODE_NUMPAD_0, KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_NUMPAD_2,
                KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_NUMPAD_4, KeyEvent.KEYCODE_NUMPAD_5,
                KeyEvent.KEYCODE_NUMPAD_6, KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.KEYCODE_NUMPAD_8,
                KeyEvent.KEYCODE_NUMPAD_9,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_PERIOD,
                KeyEvent.KEYCODE_NUMPAD_DOT,
                KeyEvent.KEYCODE_R,
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_SLASH,
                KeyEvent.KEYCODE_NUMPAD_DIVIDE,
                KeyEvent.KEYCODE_STAR,
                KeyEvent.KEYCODE_NUMPAD_MULTIPLY,
                KeyEvent.KEYCODE_B,
                KeyEvent.KEYCODE_T,
                KeyEvent.KEYCODE_MINUS,
                KeyEvent.KEYCODE_NUMPAD_SUBTRACT,
                KeyEvent.KEYCODE_P,
                KeyEvent.KEYCODE_Y,
                KeyEvent.KEYCODE_PLUS,
                KeyEvent.KEYCODE_NUMPAD_ADD,
                KeyEvent.KEYCODE_S,
                KeyEvent.KEYCODE_FORWARD_DEL,
                KeyEvent.KEYCODE_A -> {
                    // The result of tryEmit is ignored, so a press that cannot be buffered is lost
                    // while still being reported as handled.
                    externalKeyFlow.tryEmit(event)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Session state and the lookup tables read by the break check. Keys are stored zero-padded to
     * three digits, for example "7" becomes "007", except in frontNumbers, which holds leading
     * digits exactly as the server sends them.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    private val closedNumbers = mutableListOf<String>()
    private val frontNumbers = mutableListOf<String>()
    private val breakAmounts = mutableMapOf<String, Int>()
    private val currentAmounts = mutableMapOf<String, Int>()
    /**
     * Amounts already granted by checkBreakLimitForNumber but not yet saved, keyed by padded
     * number; they are added to the server totals so several entries in one voucher cannot
     * together pass a limit.
     */
    internal val localPendingAmounts = mutableMapOf<String, Int>()
    /**
     * Limit used for any number without an entry in breakAmounts, which includes every number
     * until the break-limit fetch has finished.
     */
    private val defaultBreakAmount = 50000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields 0 or an empty name; these ids are passed unchanged to
        // saveVoucher.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)

        val voucherId = intent.getIntExtra("voucher_id", 0)
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        adminId = prefs.getInt("ADMIN_ID", 0)

        // An explicit session in the intent wins; an id of 0 falls back to the session last
        // selected in preferences.
        sessionId = intent.getIntExtra("session_id", 0)
        if (sessionId == 0) {
            sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        }

        val intentSessionName = intent.getStringExtra("session_name") ?: ""
        // The intent name is ignored when it is empty or only the id's digits, for example "12"
        // for session 12; the saved session name is used instead.
        sessionName = if (intentSessionName.isNotEmpty() && intentSessionName != sessionId.toString()) {
            intentSessionName
        } else {
            prefs.getString("SELECTED_SESSION_NAME", "") ?: ""
        }

        // These four requests run in parallel on their own threads and fill the tables
        // asynchronously. The screen is shown before any reply arrives, so early checks see empty
        // lists, the default limit and zero server amounts.
        fetchClosedNumbers(sessionId)
        fetchFrontNumbers(sessionId)
        fetchBreakLimits()
        fetchCurrentAmounts()

        setContent {
            MaterialTheme {
                Surface {
                    // Positional arguments: a close action, the break check, a release callback
                    // for removed entries, a reset of all reservations, the submit handler and the
                    // key flow.
                    KeypadScreen(
                        subUserName,
                        sessionName,
                        AppState(),
                        { finish() },
                        ::checkBreakLimitForNumber,
                        { number, amount ->
                            // Releases the amount reserved locally for a removed entry
                            val key = number.padStart(3, '0')
                            val pending = localPendingAmounts[key] ?: 0
                            // Floored at zero: with 5000 reserved for "007", removing an entry of
                            // 8000 leaves 0, not -3000.
                            localPendingAmounts[key] = (pending - amount).coerceAtLeast(0)
                        },
                        ::clearLocalPendingAmounts,
                        { batches, _, _ ->
                            val items = batches.flatMap { it.numbers }
                            // The entries of all batches are flattened into one list and summed;
                            // the other two arguments are ignored.
                            val total = items.sumOf { it.second }
                            // The intent flag chooses between appending to an existing voucher and
                            // creating a new one.
                            if (isAddToVoucher) {
                                addItemsToVoucher(voucherId, items, total)
                            } else {
                                saveVoucher(subUserId, parentUserId, items, total, sessionId, sessionName)
                            }
                        },
                        externalKeyFlow
                    )
                }
            }
        }

        // If no tone generator can be created, only the confirmation beep is lost.
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            toneGenerator = null
        }
    }

    /**
     * Decides how much of requestedAmount a number may take and reports (allowed, granted amount,
     * message, partially granted) through callback. The checks run in order: closed number, closed
     * leading digit, then the break limit, whose room is the limit minus the server total minus
     * local reservations. Whatever is granted is reserved at once. Example with no configured
     * limit: 50000 limit, 30000 on the server and 15000 pending leave 5000; a request of 8000 gets
     * 5000 with a message and the partial flag and pending becomes 20000, while a request of 3000
     * is granted in full and pending becomes 18000.
     */
    private fun checkBreakLimitForNumber(number: String, requestedAmount: Int, callback: (Boolean, Int, String, Boolean) -> Unit) {
        val numberStr = number.padStart(3, '0')

        // Both the padded and the raw form are tested, so "7" matches a stored "007".
        if (closedNumbers.contains(numberStr) || closedNumbers.contains(number)) {
            callback(false, 0, "$number သည် ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
            return
        }

        // Only the first character of the unpadded input is compared, and single-character input
        // skips this check, so "5" is not blocked by a closed leading "5" while "57" is.
        if (number.length >= 2) {
            val front = number.substring(0, 1)
            if (frontNumbers.contains(front)) {
                callback(false, 0, "$number သည် ထိပ်ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
                return
            }
        }

        val breakLimit = breakAmounts[numberStr] ?: defaultBreakAmount
        val serverAmount = currentAmounts[numberStr] ?: 0
        val localPending = localPendingAmounts[numberStr] ?: 0
        val totalCurrentAmount = serverAmount + localPending
        // Floored at zero, so a number whose server and pending amounts already exceed its limit
        // reports 0 remaining rather than a negative value.
        val remainingAmount = (breakLimit - totalCurrentAmount).coerceAtLeast(0)

        if (remainingAmount <= 0) {
            callback(false, 0, "$number သည် ဘရိတ် Limit ပြည့်နေပါသည် (limit: $breakLimit, used: $totalCurrentAmount)", false)
            return
        }

        if (requestedAmount > remainingAmount) {
            val message = "$number : $remainingAmount Ks ပဲရပါမယ် (limit: $breakLimit, used: $totalCurrentAmount)"
            localPendingAmounts[numberStr] = localPending + remainingAmount
            callback(true, remainingAmount, message, true)
        } else {
            localPendingAmounts[numberStr] = localPending + requestedAmount
            callback(true, requestedAmount, "", false)
        }
    }

    /**
     * Drops every reservation; called after a successful save or append and handed to the screen
     * for its own resets.
     */
    fun clearLocalPendingAmounts() {
        localPendingAmounts.clear()
    }

    /**
     * Loads per-number break limits for this admin and session in the background. A non-200 reply
     * or any exception leaves the table as it is, so the default limit keeps applying.
     */
    private fun fetchBreakLimits() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_break_amounts.php?admin_id=$adminId&session_id=$sessionId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing is posted to the main looper so the maps are changed on the main
                    // thread, not on the worker.
                    handler.post { parseBreakAmounts(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown lets the already-submitted request run to completion and then ends the worker,
        // so each call owns one short-lived thread.
        executor.shutdown()
    }

    /**
     * Expects status "success" and a data object that maps numbers to integer limits. Entries are
     * merged, not replaced, so limits from earlier loads persist; a non-integer value throws and
     * ends the loop, keeping the entries stored before it.
     */
    private fun parseBreakAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            val status = json.optString("status")

            if (status == "success" && json.has("data")) {
                val data = json.getJSONObject("data")
                val keys = data.keys()
                while (keys.hasNext()) {
                    val number = keys.next()
                    val amount = data.getInt(number)
                    breakAmounts[number.padStart(3, '0')] = amount
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same pattern as fetchBreakLimits, but loads the amounts already recorded on the server for
     * each number, which the break check adds to local reservations.
     */
    private fun fetchCurrentAmounts() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_admin_aggregated_numbers.php?admin_id=$adminId&session_id=$sessionId"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseCurrentAmounts(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * Unlike the other parsers it needs a boolean success flag instead of a status string; padded
     * keys are merged into currentAmounts as with break limits.
     */
    private fun parseCurrentAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            val success = json.optBoolean("success", false)

            if (success && json.has("data")) {
                val data = json.getJSONObject("data")
                val keys = data.keys()
                while (keys.hasNext()) {
                    val number = keys.next()
                    val amount = data.getInt(number)
                    currentAmounts[number.padStart(3, '0')] = amount
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches the numbers closed for this session on today's date, formatted as yyyy-MM-dd in the
     * device's default time zone, with a 5 second connect timeout.
     */
    private fun fetchClosedNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val todayDate = sdf.format(java.util.Date())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_closed_numbers.php?date=$todayDate&session_id=$sessionId&admin_id=$adminId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseClosedNumbers(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Cleared before the status check, so a reply without success or data leaves no number
            // closed; malformed JSON throws first and keeps the old list.
            closedNumbers.clear()
            if (json.optString("status") == "success" && json.has("data")) {
                val dataArr = json.getJSONArray("data")
                for (i in 0 until dataArr.length()) {
                    val obj = dataArr.getJSONObject(i)
                    val num = obj.getString("number")
                    closedNumbers.add(num.padStart(3, '0'))
                }
            }
            // Publishes the padded list to CloseNumberStore, even when it ends up empty.
            CloseNumberStore.setClosedNumbers(closedNumbers)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same request shape as fetchClosedNumbers, for leading digits that block every number
     * starting with them.
     */
    private fun fetchFrontNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val todayDate = sdf.format(java.util.Date())

        executor.execute {
            try {
                val url = URL("${BASE_URL}get_front_numbers.php?date=$todayDate&session_id=$sessionId&admin_id=$adminId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseFrontNumbers(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseFrontNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Cleared before the status check as with closedNumbers; values stay unpadded because
            // the check compares them with the first character of the raw input, and they are not
            // published to CloseNumberStore.
            frontNumbers.clear()
            if (json.optString("status") == "success" && json.has("data")) {
                val dataArr = json.getJSONArray("data")
                for (i in 0 until dataArr.length()) {
                    val obj = dataArr.getJSONObject(i)
                    val front = obj.getString("number")
                    frontNumbers.add(front)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Appends the entries to voucherId with a form body whose items field is a URL-encoded JSON
     * array of number and amount objects. A 200 reply is handled on the main thread; any other
     * code or an exception shows a toast and keeps the activity open with its reservations intact.
     */
    private fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, total: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher_items.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val itemsArray = JSONArray()
                items.forEach { (num, amt) ->
                    val obj = JSONObject()
                    obj.put("number", num)
                    obj.put("amount", amt)
                    itemsArray.put(obj)
                }

                // Construct plain text payload
                val postData = "voucher_id=$voucherId" +
                        "&items=${java.net.URLEncoder.encode(itemsArray.toString(), "UTF-8")}"

                // The body must be written before responseCode is read, since reading the code
                // completes the request.
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleAddItemsResponse(response, items.size) }
                } else {
                    handler.post { Toast.makeText(this@KeypadActivity, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Success clears reservations, beeps and closes the screen; any other status shows the
     * server's message and leaves everything in place so the entries can be sent again.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.optString("status") == "success") {
                Toast.makeText(this, "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                clearLocalPendingAmounts()
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                val msg = json.optString("message", "Error adding items")
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates a new voucher from the user, parent, session and admin ids, the local total and the
     * entries. The session name is URL-encoded because it may contain spaces or non-ASCII text;
     * the numeric fields are appended as they are.
     */
    private fun saveVoucher(subUserId: Int, parentUserId: Int, items: List<Pair<String, Int>>, total: Int, sessionId: Int, sessionName: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                val itemsArray = JSONArray()
                items.forEach { (num, amt) ->
                    val obj = JSONObject()
                    obj.put("number", num)
                    obj.put("amount", amt)
                    itemsArray.put(obj)
                }
                // Construct plain text payload
                val postData = "sub_user_id=$subUserId" +
                        "&parent_user_id=$parentUserId" +
                        "&total_amount=$total" +
                        "&session_id=$sessionId" +
                        "&session_name=${java.net.URLEncoder.encode(sessionName, "UTF-8")}" +
                        "&admin_id=$adminId" +
                        "&items=${java.net.URLEncoder.encode(itemsArray.toString(), "UTF-8")}"
                
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }
                
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleSaveResponse(response, total) }
                } else {
                     handler.post { Toast.makeText(this@KeypadActivity, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }
    
    /**
     * Three outcomes: success confirms with the server's voucher number and total, falling back to
     * the local total when the reply has none, then clears reservations and finishes; rejected
     * shows a dialog with the server's message; anything else shows a short toast. Only success
     * clears reservations, so after a rejection these entries' amounts still count against the
     * limits until they are removed or reset.
     */
    private fun handleSaveResponse(jsonString: String, total: Int) {
        try {
            val json = JSONObject(jsonString)
            val status = json.optString("status", "")
            
            if (status == "success") {
                val voucherNo = json.optInt("voucher_no", 0)
                val actualTotal = json.optInt("total_amount", total)
                Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $actualTotal)", Toast.LENGTH_SHORT).show()
                clearLocalPendingAmounts()
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else if (status == "rejected") {
                val message = json.optString("message", "စာရင်းအားလုံး ပိတ်ထားသည် သို့မဟုတ် ဘရိတ်ပြည့်နေသည်")
                android.app.AlertDialog.Builder(this)
                    .setTitle("မတင်နိုင်ပါ")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
            } else {
                val msg = json.optString("message", "Error saving voucher")
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases the tone generator's resources; nulling the field makes the safe call in a response
     * handler that runs after this a no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release()
        toneGenerator = null
    }
}
