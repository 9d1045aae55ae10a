/*
 * Shows one sub-user's numbers and amounts for the selected session, fetched from a backend, and
 * can mark a winning number and its related "tut" numbers. onCreate reads the intent and
 * UserPrefs, then fetchWinningNumber runs on a background thread and, back on the main thread,
 * calls fetchCombinedNumbers. That call's reply goes through parseNumbers into originalDataList,
 * and displayData turns it into rows with addItemRow. winningNumber and tutNumbers must be set
 * before displayData runs, which the callback chain ensures. numbersList mirrors the rows on
 * screen and is what copyToClipboard exports; tapping the total switches between the ranked order
 * and the server order.
 */
package com.synerel.enduserapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class CombinedNumbersActivity : AppCompatActivity() {

    /**
     * Read from UserPrefs on every access, so a stored change applies to the next request; the
     * fallback is used when no BASE_URL is saved. Endpoint names are appended directly, so the
     * value must end with a slash.
     */
    private val BASE_URL: String
        get() = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("BASE_URL", null) ?: "https://lottery-backend.example/backend/"
    
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var btnCopy: TextView
    private lateinit var itemsContainer: LinearLayout
    private lateinit var tvGrandTotal: TextView

    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var sessionId: Int = 0
    private var selectedDate: String = ""
    /**
     * Taken from the server's grand_total, not summed from the rows.
     */
    private var grandTotalAmount: Int = 0
    /**
     * Rebuilt by displayData in display order, so the copied text always matches the current
     * screen order.
     */
    private val numbersList = mutableListOf<Pair<String, Int>>()
    private var winningNumber: String = ""
    /**
     * Derived from winningNumber by calculateTutNumbers; stays empty when there is no winning
     * number or it isn't three characters long.
     */
    private var tutNumbers: Set<String> = setOf()
    /**
     * Holds rows in server order; the row numbers shown come from display position, not from the
     * stored index.
     */
    private var originalDataList = mutableListOf<Triple<Int, String, Int>>() // index, number, amount
    /**
     * Overwritten by parseNumbers after each load, so this initial value only matters before data
     * arrives.
     */
    private var showWinningSorted = true // Default to showing sorted view (Win -> Tut -> Others)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_combined_numbers)

        // A missing extra yields 0, which is treated below as "no sub-user".
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // 0 means no session, which skips the winning-number request and the session_id query
        // parameter.
        sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = prefs.getString("SELECTED_DATE", "") ?: ""
        
        // Falls back to today's date in year-month-day form when none was saved.
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // Checked before any view lookup, so nothing touches the layout once finish() is called.
        if (subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        btnCopy = findViewById(R.id.btnCopy)
        itemsContainer = findViewById(R.id.itemsContainer)
        tvGrandTotal = findViewById(R.id.tvGrandTotal)

        tvTitle.text = "$subUserName - ဂဏန်းစာရင်း"

        btnBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener { copyToClipboard() }
        
        // Add click listener for sorting toggle
        tvGrandTotal.setOnClickListener {
            // Only toggles when ranking can change the order; otherwise taps are ignored.
            if (winningNumber.isNotBlank() && originalDataList.isNotEmpty()) {
                showWinningSorted = !showWinningSorted
                displayData()
            }
        }

        fetchWinningNumberThenData()
    }
    
    /**
     * The winning number is fetched first so tutNumbers is ready for the first displayData;
     * fetchWinningNumber calls back even on failure, so the list is still requested.
     */
    private fun fetchWinningNumberThenData() {
        fetchWinningNumber {
            fetchCombinedNumbers()
        }
    }

    private fun fetchCombinedNumbers() {
        // A new executor per call; shutdown() right after execute() lets the queued task finish
        // and then ends the thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // For example sub user 7 and session 3 give BASE_URL +
                // "get_combined_numbers.php?sub_user_id=7&session_id=3"; with session 0 the second
                // parameter is left off.
                var urlStr = "${BASE_URL}get_combined_numbers.php?sub_user_id=$subUserId"
                
                if (sessionId > 0) {
                    urlStr += "&session_id=$sessionId"
                }
                
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                // Any status other than 200 shows the error body as a toast, or "Unknown error"
                // when there is no error stream.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing is posted to the main thread because parseNumbers changes fields
                    // read by the UI and rebuilds views.
                    handler.post {
                        if (response.isBlank()) {
                            Toast.makeText(this, "Server returned empty response", Toast.LENGTH_SHORT).show()
                        } else {
                            parseNumbers(response)
                        }
                    }
                } else {
                    val errorResponse = try {
                        conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
                    } catch (e: Exception) {
                        "Server Error: ${conn.responseCode}"
                    }
                    handler.post { Toast.makeText(this, errorResponse, Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Expects an object with status "success", a data array of {index, number, amount} and an
     * integer grand_total; a missing key throws, which the catch turns into a "Parse Error" toast.
     */
    private fun parseNumbers(jsonString: String) {
        try {
            if (jsonString.isBlank()) {
                Toast.makeText(this, "Empty response from server", Toast.LENGTH_SHORT).show()
                return
            }

            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                grandTotalAmount = json.getInt("grand_total")

                // Cleared before refilling so a repeated load doesn't duplicate rows.
                originalDataList.clear()
                
                for (i in 0 until dataArray.length()) {
                    val jsonObj = dataArray.getJSONObject(i)
                    val index = jsonObj.getInt("index")
                    val number = jsonObj.getString("number")
                    val amount = jsonObj.getInt("amount")
                    originalDataList.add(Triple(index, number, amount))
                }

                // Set default view: if winning number exists, show winning sorted by default
                showWinningSorted = winningNumber.isNotBlank()
                // Resets the sort mode per load, so a manual toggle doesn't carry over to freshly
                // loaded data.
                displayData()

            } else {
                val msg = if (json.has("message")) json.getString("message") else "Data not found"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rebuilds every row from scratch, so it can be called repeatedly by the toggle without stale
     * views.
     */
    private fun displayData() {
        val df = DecimalFormat("#,###")
        itemsContainer.removeAllViews()
        numbersList.clear()

        // Sort based on showWinningSorted toggle
        val sortedList = if (showWinningSorted && winningNumber.isNotBlank()) {
            // Sort: Winning (0) -> Tut (1) -> Others (2), then by number
            originalDataList.sortedWith(compareBy({ triple ->
                val number = triple.second // Access number via .second
                // With winning "123" and tuts {132, 213, 231, 312, 321, 122, 124}, rows "500",
                // "124", "123" rank as 2, 1, 0 and show as 123, 124, 500; ties are then ordered by
                // string, so "123" comes before "45".
                when {
                    number == winningNumber -> 0
                    tutNumbers.contains(number) -> 1
                    else -> 2
                }
            }, { it.second }))
        } else {
            // Display in original order
            originalDataList
        }

        // Rows are numbered from 1 in display order.
        sortedList.forEachIndexed { i, triple ->
            val number = triple.second // Access number via .second
            val amount = triple.third // Access amount via .third

            numbersList.add(Pair(number, amount))

            val formattedAmount = df.format(amount)
            // Passing the mode makes highlights appear only in the ranked view.
            addItemRow(i + 1, number, formattedAmount, showWinningSorted)
        }

        // The arrow shows which order is active: down for ranked, up for server order.
        val toggleText = if (showWinningSorted && winningNumber.isNotBlank()) {
            "စုစုပေါင်း: ${df.format(grandTotalAmount)} KS ▼"
        } else {
            "စုစုပေါင်း: ${df.format(grandTotalAmount)} KS ▲"
        }
        tvGrandTotal.text = toggleText
    }

    /**
     * isSorted gates all highlighting; in server order every row is plain.
     */
    private fun addItemRow(index: Int, number: String, amount: String, isSorted: Boolean) {
        // The color check tests isWinning first, so a winning row is red even though the two sets
        // can't overlap anyway.
        val isWinning = isSorted && number == winningNumber
        val isTut = isSorted && tutNumbers.contains(number)
        val row = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            setPadding(16, 14, 16, 14)
            setBackgroundColor(
                when {
                    isWinning -> android.graphics.Color.parseColor("#FFCDD2")
                    isTut -> android.graphics.Color.parseColor("#FFF9C4")
                    else -> android.graphics.Color.TRANSPARENT
                }
            )
        }

        // Index
        val tvIndex = TextView(this).apply {
            // The index column has a fixed 50 px width; number and amount use width 0 with weight
            // 1, splitting the rest equally.
            layoutParams = LinearLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT)
            text = index.toString()
            textSize = 14f
            setTextColor(android.graphics.Color.parseColor("#666666"))
            gravity = Gravity.CENTER
            maxLines = 1
            setSingleLine(true)
        }

        // Number (with trophy for the winning number)
        val tvNumber = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            text = if (isWinning) "🏆 $number" 
                   else number
            textSize = 16f
            setTextColor(android.graphics.Color.BLACK)
            gravity = Gravity.CENTER
            setTypeface(null, if (isWinning) Typeface.BOLD else Typeface.NORMAL)
        }

        // Amount
        val tvAmount = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            text = amount
            textSize = 15f
            setTextColor(android.graphics.Color.parseColor("#1976D2"))
            gravity = Gravity.END
            setTypeface(null, Typeface.BOLD)
        }

        row.addView(tvIndex)
        row.addView(tvNumber)
        row.addView(tvAmount)

        itemsContainer.addView(row)

        // Divider
        val divider = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
            )
            setBackgroundColor(android.graphics.Color.parseColor("#E0E0E0"))
        }
        itemsContainer.addView(divider)
    }

    /**
     * Exports numbersList, so nothing can be copied until data has been displayed, and the order
     * follows the current sort mode.
     */
    private fun copyToClipboard() {
        if (numbersList.isEmpty()) {
            Toast.makeText(this, "ကော်ပီယူရန် စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }

        val df = DecimalFormat("#,###")
        val sb = StringBuilder()
        sb.append("$subUserName - ဂဏန်းစာရင်း\n\n")
        sb.append("စဉ်    ဂဏန်းများ    ငွေပမာဏ\n")
        sb.append("─────────────────────\n")

        // Each Pair is destructured into number and amount, and rows are numbered from 1 as on
        // screen.
        numbersList.forEachIndexed { i, (number, amount) ->
            sb.append("${i + 1}       $number           ${df.format(amount)}\n")
        }

        sb.append("─────────────────────\n")
        // The total line uses the server's grand_total, matching the on-screen footer.
        sb.append("စုစုပေါင်း         ${df.format(grandTotalAmount)} KS\n")

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Combined Numbers", sb.toString())
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }

    /**
     * Every branch, including session 0, a non-200 reply, a non-success status, a blank number or
     * an exception, posts onComplete to the main thread, so the list fetch always follows.
     */
    private fun fetchWinningNumber(onComplete: () -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // Without a session there is no winning number, so the list will appear only in
                // server order.
                if (sessionId > 0) {
                    val urlStr = "${BASE_URL}get_winning_numbers.php?session_id=$sessionId"
                    val url = URL(urlStr)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000

                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        val response = conn.inputStream.bufferedReader().readText()
                        val json = JSONObject(response)
                        
                        if (json.has("status") && json.getString("status") == "success") {
                            // 'data' may be an object or an array
                            val dataObj = json.optJSONObject("data")
                            val dataArray = json.optJSONArray("data")
                            
                            var number = ""
                            
                            if (dataObj != null && dataObj.has("number")) {
                                number = dataObj.getString("number")
                            } else if (dataArray != null && dataArray.length() > 0) {
                                val firstObj = dataArray.getJSONObject(0)
                                number = firstObj.getString("number")
                            }
                            
                            if (number.isNotBlank()) {
                                // Both fields are set on the main thread, the same thread
                                // displayData reads them on, before the callback runs.
                                handler.post {
                                    winningNumber = number
                                    tutNumbers = calculateTutNumbers(number)
                                    android.util.Log.d("WinningNumber", "Fetched: $winningNumber, Tut: $tutNumbers")
                                    onComplete()
                                }
                            } else {
                                handler.post { onComplete() }
                            }
                        } else {
                            handler.post { onComplete() }
                        }
                    } else {
                        handler.post { onComplete() }
                    }
                    conn.disconnect()
                } else {
                    handler.post { onComplete() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { onComplete() }
            }
        }
        executor.shutdown()
    }

    /**
     * For a three-character number, adds every ordering of its digits and the numbers one below
     * and one above (zero-padded), then removes the number itself. "123" gives {132, 213, 231,
     * 312, 321, 122, 124}; "000" gives {"001"}; "999" gives {"998"}; "112" gives {121, 211, 111,
     * 113}, since the set drops repeated orderings.
     */
    private fun calculateTutNumbers(winningNum: String): Set<String> {
        val tuts = mutableSetOf<String>()
        if (winningNum.length != 3) return tuts
        
        val digits = winningNum.toList()
        val perms = permute(digits)
        for (p in perms) {
            tuts.add(p.joinToString(""))
        }
        
        try {
            // A string that isn't an integer throws here and is caught, leaving only the digit
            // orderings.
            val num = winningNum.toInt()
            if (num > 0) tuts.add(String.format("%03d", num - 1))
            if (num < 999) tuts.add(String.format("%03d", num + 1))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        tuts.remove(winningNum)
        return tuts
    }
    
    /**
     * Recursively builds every ordering: each element in turn is placed first, followed by each
     * ordering of the remaining ones, so three elements give six lists, duplicates included when
     * elements repeat.
     */
    private fun <T> permute(list: List<T>): List<List<T>> {
        if (list.size <= 1) return listOf(list)
        val result = mutableListOf<List<T>>()
        for (i in list.indices) {
            val first = list[i]
            // Elements are removed by position, not value, so a repeated digit still appears twice
            // in the remainder.
            val rest = list.filterIndexed { index, _ -> index != i }
            for (p in permute(rest)) {
                result.add(listOf(first) + p)
            }
        }
        return result
    }
}
