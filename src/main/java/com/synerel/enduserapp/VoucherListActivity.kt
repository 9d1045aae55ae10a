/*
 * Shows one sub-user's vouchers in a list, with a debounced search box, a total-amount footer and
 * long-press deletion, all against a PHP backend whose base URL comes from shared preferences.
 * Every network call runs on a fresh single-thread executor and posts its result back to the main
 * thread through a Handler. Plain listing goes fetchVouchers → parseVouchers, and search goes
 * searchVouchers → parseSearchResults. Both parsers build the same click and long-press handlers,
 * which route to VoucherDetailActivity or to showDeleteConfirmation → deleteVoucher →
 * reloadVouchers. The fields subUserId, sessionId and parentUserId are shared state that onCreate
 * and onResume set before any request reads them.
 */
package com.synerel.enduserapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Needs a non-zero "sub_user_id" extra and otherwise finishes at once; session and parent user
 * come from the "UserPrefs" preferences file.
 */
class VoucherListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var totalLayout: View
    private lateinit var etSearch: EditText
    private lateinit var btnClearSearch: ImageView
    /**
     * Stays 0 only when the launching intent gave no id, and onCreate then closes the screen
     * before any request is made.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    /**
     * A value of 0 or less means no session filter is appended to list or search URLs.
     */
    private var sessionId: Int = 0
    private var selectedDate: String = ""
    /**
     * Sent as parent_user_id on search requests only; the plain list request does not use it.
     */
    private var parentUserId: Int = 0

    /**
     * Holds the pending debounced search so the next keystroke can cancel it before it runs.
     */
    private var searchRunnable: Runnable? = null
    private var searchHandler: Handler? = null

    /**
     * Read again from preferences on every access, so a changed BASE_URL takes effect on the next
     * request; when none is stored it falls back to a fixed default host.
     */
    private val BASE_URL: String
        get() = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("BASE_URL", null) ?: "https://backend-host.example/backend/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_list)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        
        // SharedPreferences ဖတ်ခြင်း
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        // Uses PARENT_USER_ID when stored, else USER_ID, else 0.
        parentUserId = sharedPref.getInt("PARENT_USER_ID", sharedPref.getInt("USER_ID", 0))

        // An empty stored date is replaced with today's date in yyyy-MM-dd form.
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // Returning here skips the view lookups, so no lateinit view field is ever read on this
        // path.
        if (subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        totalLayout = findViewById(R.id.totalLayout)
        etSearch = findViewById(R.id.etSearch)
        btnClearSearch = findViewById(R.id.btnClearSearch)

        tvTitle.text = "$subUserName - ဘောင်ချာများ"
        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // Setup Search Feature
        searchHandler = Handler(Looper.getMainLooper())
        // Debounces typing: each change cancels the pending search and schedules a new one, so
        // typing "a" then "b" within 500 ms runs only one search for "ab", 500 ms after the last
        // key.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                btnClearSearch.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE

                searchRunnable?.let { searchHandler?.removeCallbacks(it) }
                // Captures the trimmed text at the moment of the change, so the runnable searches
                // for that value even if the field changes later.
                searchRunnable = Runnable {
                    if (query.isNotEmpty()) {
                        searchVouchers(query)
                    } else {
                        fetchVouchers()
                    }
                }
                // Posted on the main looper, so the search starts from the UI thread and then
                // moves its own network work to a background thread.
                searchHandler?.postDelayed(searchRunnable!!, 500)
            }
        })

        // Clearing the text also fires the watcher, which schedules a delayed fetch on top of the
        // immediate one here.
        btnClearSearch.setOnClickListener {
            etSearch.setText("")
            btnClearSearch.visibility = View.GONE
            fetchVouchers()
        }

        // On first start onResume also runs after this and calls reloadVouchers, so the list is
        // requested from both callbacks.
        fetchVouchers()
    }

    /**
     * Re-reads the session and date on every return to this screen so a selection changed
     * elsewhere changes which vouchers are requested.
     */
    override fun onResume() {
        super.onResume()
        
        // Data အသစ်ပြန်ဆွဲယူခြင်း
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPref.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = sharedPref.getString("SELECTED_DATE", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        reloadVouchers()
    }

    /** Reruns the typed search, or lists every voucher when nothing is typed. */
    private fun reloadVouchers() {
        val query = etSearch.text.toString().trim()
        if (query.isNotEmpty()) {
            searchVouchers(query)
        } else {
            fetchVouchers()
        }
    }

    /**
     * Lists all vouchers for subUserId, optionally filtered by session; the result is only parsed
     * on the main thread, where the views are touched.
     */
    private fun fetchVouchers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                var apiUrl = "${BASE_URL}get_vouchers.php?sub_user_id=$subUserId"
                
                // Session အလိုက် စစ်ထုတ်ရန် ပေါင်းထည့်ခြင်း
                if (sessionId > 0) {
                    apiUrl += "&session_id=$sessionId"
                }

                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // Any status other than 200 falls through without a message and leaves the current
                // list unchanged.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // Drops the result if the user has typed a search in the meantime, so a
                        // late plain list never replaces search results on screen.
                        if (etSearch.text.toString().trim().isNotEmpty()) return@post
                        tvTitle.text = "$subUserName - ဘောင်ချာများ"
                        parseVouchers(responseText)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown lets the already submitted task finish and then ends the thread, because each
        // call creates its own executor.
        executor.shutdown()
    }

    /**
     * Searches vouchers under parentUserId limited to this sub-user as creator, with the query
     * URL-encoded as UTF-8 so spaces and non-ASCII text survive in the URL.
     */
    private fun searchVouchers(query: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                var apiUrl = "${BASE_URL}search_vouchers.php?parent_user_id=$parentUserId"
                apiUrl += "&search=${URLEncoder.encode(query, "UTF-8")}"
                apiUrl += "&creator_sub_user_id=$subUserId" // VoucherList ကလာရင် လက်ရှိ User ID ဖြင့်သာ သီးသန့်ရှာခြင်း

                if (sessionId > 0) {
                    apiUrl += "&session_id=$sessionId"
                }

                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    // Applies the result only while the box still holds this exact query; a slower
                    // response to an older query is discarded.
                    handler.post { if (etSearch.text.toString().trim() == query) parseSearchResults(responseText, query) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Unlike parseVouchers, the total comes from the server's total_amount, missing names stay
     * empty rather than falling back to subUserName, and the list keeps the server's order.
     */
    private fun parseSearchResults(jsonString: String, query: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                val jsonArray = jsonObject.getJSONArray("data")
                // A missing total_amount shows as 0, and getInt throws for a non-numeric value,
                // which reaches the catch below.
                val totalAmount = if (jsonObject.has("total_amount")) jsonObject.getInt("total_amount") else 0
                val voucherList = ArrayList<Voucher>()

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    voucherList.add(
                        Voucher(
                            id = obj.getInt("id"),
                            subUserId = obj.getInt("sub_user_id"),
                            parentUserId = obj.getInt("parent_user_id"),
                            voucherNo = obj.getInt("voucher_no"),
                            totalAmount = obj.getInt("total_amount"),
                            createdAt = obj.getString("created_at"),
                            itemCount = if (obj.has("item_count")) obj.getInt("item_count") else 0,
                            subUserName = if (obj.has("sub_user_name") && !obj.isNull("sub_user_name")) obj.getString("sub_user_name") else ""
                        )
                    )
                }

                // The count shown in the title is the length of matched_users, not the number of
                // vouchers returned; without that array it is 0.
                val matchedUsers = jsonObject.optJSONArray("matched_users")
                val matchedCount = matchedUsers?.length() ?: 0

                tvTitle.text = "ရှာဖွေ: \"$query\" (${matchedCount} \u1026\u1038)"

                val formatter = DecimalFormat("#,###")
                if (voucherList.isNotEmpty()) {
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = formatter.format(totalAmount) + " KS"
                } else {
                    // In search mode the footer stays visible even with no hits, showing 0 KS,
                    // whereas the plain list hides it when empty.
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = "0 KS"
                }

                val onItemClick = { voucher: Voucher ->
                    val intent = Intent(this, VoucherDetailActivity::class.java)
                    intent.putExtra("voucher_id", voucher.id)
                    intent.putExtra("sub_user_name", voucher.subUserName.ifEmpty { subUserName })
                    startActivity(intent)
                }

                val onItemLongClick = { voucher: Voucher ->
                    if (isExpired(voucher.createdAt)) {
                        Toast.makeText(this, "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
                    } else {
                        showDeleteConfirmation(voucher)
                    }
                }

                // Passes true as the fourth argument, which the plain listing leaves at the
                // adapter's default.
                val adapter = VoucherAdapter(voucherList, onItemClick, onItemLongClick, true)
                recyclerView.adapter = adapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Any missing required key or malformed JSON throws into the catch and shows one message; a
     * status other than success is ignored and the old adapter stays in place.
     */
    private fun parseVouchers(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                val jsonArray = jsonObject.getJSONArray("data")
                val voucherList = ArrayList<Voucher>()

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    voucherList.add(
                        Voucher(
                            id = obj.getInt("id"),
                            subUserId = obj.getInt("sub_user_id"),
                            parentUserId = obj.getInt("parent_user_id"),
                            voucherNo = obj.getInt("voucher_no"),
                            totalAmount = obj.getInt("total_amount"),
                            createdAt = obj.getString("created_at"),
                            itemCount = if (obj.has("item_count")) obj.getInt("item_count") else 0,
                            subUserName = if (obj.has("sub_user_name") && !obj.isNull("sub_user_name")) obj.getString("sub_user_name") else subUserName
                        )
                    )
                }

                // Newest voucher number first, for example numbers 3, 12, 7 are shown as 12, 7, 3.
                voucherList.sortByDescending { it.voucherNo }

                // Summed into a Long so many large Int totals cannot overflow; for example 1500 +
                // 2500 gives 4000, shown as "4,000 KS".
                var grandTotal = 0L
                for (v in voucherList) { grandTotal += v.totalAmount }

                val formatter = DecimalFormat("#,###")
                if (voucherList.isNotEmpty()) {
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = formatter.format(grandTotal) + " KS"
                } else {
                    totalLayout.visibility = View.GONE
                }

                val onItemClick = { voucher: Voucher ->
                    val intent = Intent(this, VoucherDetailActivity::class.java)
                    intent.putExtra("voucher_id", voucher.id)
                    intent.putExtra("sub_user_name", voucher.subUserName.ifEmpty { subUserName })
                    startActivity(intent)
                }

                // Deletion is offered only until isExpired reports the voucher as older than five
                // minutes; after that a toast is shown instead.
                val onItemLongClick = { voucher: Voucher ->
                    if (isExpired(voucher.createdAt)) {
                        Toast.makeText(this, "\u101e\u1000\u103a\u1019\u103e\u1010\u103a\u1001\u103b\u102d\u1014\u103a\u1000\u103b\u1031\u102c\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1015\u102e", Toast.LENGTH_SHORT).show()
                    } else {
                        showDeleteConfirmation(voucher)
                    }
                }

                val adapter = VoucherAdapter(voucherList, onItemClick, onItemLongClick)
                recyclerView.adapter = adapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmation(voucher: Voucher) {
        // Pads the number to at least two digits, so 7 shows as 07 and 123 stays 123.
        val displayVNo = String.format("%02d", voucher.voucherNo)
            AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("ဘောင်ချာ #$displayVNo ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteVoucher(voucher.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Posts the voucher id as a form field; the list is refreshed only when the server answers 200
     * with status "success".
     */
    private fun deleteVoucher(voucherId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "voucher_id=$voucherId"
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val jsonObj = JSONObject(responseText)
                            if (jsonObj.has("status") && jsonObj.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                // Reloading keeps whatever search is typed, so the deleted voucher
                                // disappears from the view the user is on.
                                reloadVouchers()
                            } else {
                                val errMsg = if (jsonObj.has("message")) jsonObj.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                } else {
                    // Any non-200 status gets this fixed message, and the body is not read.
                    handler.post { Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Compares the voucher's creation time with now; for example one created at 10:00:00 and
     * checked at 10:04:59 is 299000 ms old and not yet expired.
     */
    private fun isExpired(created: String): Boolean {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // The format carries no zone, so created_at is read in the device's default time zone.
            val d = sdf.parse(created)!!
            val diff = System.currentTimeMillis() - d.time
            // 5 * 60 * 1000 is 300000 ms, that is five minutes.
            diff > (5 * 60 * 1000)
        } catch (e: Exception) {
            // An unparseable or null-parsed date counts as not expired, so deletion stays offered
            // for such vouchers.
            false
        }
    }
}
