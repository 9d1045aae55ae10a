/*
 * Creates or edits a sub-user under a parent user named in the launching Intent, talking to a PHP
 * backend through form POSTs and GETs. Without an "id" extra it runs in add mode: it fetches the
 * next display number and the parent's active sub-users, and the username field filters that list
 * into a suggestion RecyclerView. The plus button opens KeypadActivity for a matching sub-user, or
 * creates one first and then opens it. The save button posts an add or an update and closes the
 * screen on success. Each network call runs on its own single-thread executor and posts its result
 * back through a main-looper Handler, so the lists and views are only changed on the UI thread.
 */
package com.synerel.enduserapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.synerel.enduserapp.keypad.KeypadActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class AddSubUserActivity : AppCompatActivity() {
    /**
     * Read again on every access, so a BASE_URL stored in UserPrefs later takes effect on the next
     * request; a built-in default is used when none is stored. Endpoint names are appended
     * directly, so the stored value must end with a slash.
     */
    private val BASE_URL: String
        get() = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("BASE_URL", null) ?: "https://api.example/backend/"

    private lateinit var etUsername: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etTutRatio: TextInputEditText
    private lateinit var switchAccountStatus: Switch
    private lateinit var btnSave: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var btnAdd: ImageView
    private lateinit var tvNextId: TextView
    private lateinit var rvSuggestions: RecyclerView

    private var suggestionAdapter: SuggestionAdapter? = null
    /**
     * Every sub-user that the plus button can match. It is filled by parseExistingSubUsers with
     * active entries only, and handleAutoCreateResponse extends it, so a second tap with the same
     * name reuses the new account instead of creating another.
     */
    private val allSubUsers = mutableListOf<SimpleSubUser>()
    /**
     * Subset of allSubUsers whose names contain the current query. This same list object is the
     * adapter's data, so it is only changed in place.
     */
    private val filteredSubUsers = mutableListOf<SimpleSubUser>()
    /**
     * Set when a suggestion is tapped and cleared by the text watcher on any edit.
     */
    private var selectedSubUser: SimpleSubUser? = null
    private var isEditMode = false
    /**
     * Stays -1 until edit mode reads the "id" extra. It is sent as the id field to
     * update_sub_user.php.
     */
    private var editId = -1
    private var parentUserId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_user)

        etUsername = findViewById(R.id.etUsername)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etTutRatio = findViewById(R.id.etTutRatio)
        switchAccountStatus = findViewById(R.id.switchAccountStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        btnAdd = findViewById(R.id.btnAdd)
        tvNextId = findViewById(R.id.tvNextId)
        rvSuggestions = findViewById(R.id.rvSuggestions)

        parentUserId = intent.getIntExtra("parent_user_id", 0)
        // 0 is the getIntExtra default, so a missing extra or an explicit 0 ends the activity
        // before any wiring or network call. Every request below therefore runs with a non-zero
        // parent.
        if (parentUserId == 0) {
            Toast.makeText(this, "Parent user ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Setup RecyclerView
        rvSuggestions.layoutManager = LinearLayoutManager(this)
        // A tap fills the username and puts the cursor at its end. The adapter reads
        // filteredSubUsers directly rather than a copy.
        suggestionAdapter = SuggestionAdapter(filteredSubUsers) { subUser ->
            selectedSubUser = subUser
            etUsername.setText(subUser.username)
            etUsername.setSelection(subUser.username.length)
            // setText runs the text watcher synchronously, and the watcher re-shows any matching
            // suggestions, so hiding the list after setText is what keeps it closed.
            rvSuggestions.visibility = android.view.View.GONE
        }
        rvSuggestions.adapter = suggestionAdapter

        // Check for Edit Mode
        if (intent.hasExtra("id")) {
            // Edit mode is chosen by the presence of the "id" extra alone. display_id falls back
            // to the id itself, and is_active defaults to 1, so the switch starts on.
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            tvNextId.text = intent.getIntExtra("display_id", editId).toString()
            // This is filled before the TextWatcher is attached further down, so the prefill shows
            // neither suggestions nor the plus button.
            etUsername.setText(intent.getStringExtra("username") ?: "")
            switchAccountStatus.isChecked = intent.getIntExtra("is_active", 1) == 1
            
            // Hide + button in edit mode
            btnSave.visibility = android.view.View.VISIBLE
            // It stays hidden for the whole edit session because the watcher checks isEditMode;
            // edits are saved only through btnSave.
            btnAdd.visibility = android.view.View.GONE
            
            // Show active switch for edit mode
            switchAccountStatus.visibility = android.view.View.VISIBLE
        } else {
            // ADD MODE — fetch next ID and existing sub-users
            fetchNextId()
            // Both requests run in parallel on separate executors. No suggestions appear until the
            // sub-user list has been parsed, so typing earlier shows an empty list.
            fetchExistingSubUsers()
        }

        btnBack.setOnClickListener { finish() }

        // SAVE
        btnSave.setOnClickListener {
            // Check if account is active
            val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
            // The flag defaults to true, so a missing preference lets saving go ahead. When it is
            // false, a toast is shown and nothing is sent.
            val isAccountActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
            if (!isAccountActive) {
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            saveSubUser()
        }

        // PLUS (Save & Go to Keypad)
        btnAdd.setOnClickListener {
            // Check account active
            val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
            val isAccountActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
            if (!isAccountActive) {
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Check selected session active
            val isSessionActive = prefs.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
            // The session flag is checked only here, on the path that opens the keypad; Save skips
            // it. Both flags default to true when absent.
            if (!isSessionActive) {
                Toast.makeText(this, "ရောင်းချိန်ကို ပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val typedName = etUsername.text.toString().trim()
            // A blank name does nothing; the watcher already hides this button when the field is
            // empty.
            if (typedName.isEmpty()) return@setOnClickListener

            // Check if username matches existing sub-user
            val existingUser = allSubUsers.find { 
                // The match is exact but case-insensitive. For example, typing "abc" reuses a
                // stored "ABC", while a name that only contains the query, such as "abcd", does
                // not count and leads to a new account.
                it.username.equals(typedName, ignoreCase = true) 
            }

            if (existingUser != null) {
                // Existing user → Launch Keypad directly
                launchKeypad(existingUser.id, existingUser.username, existingUser.parentUserId)
            } else {
                // New user → Auto-create then Launch Keypad
                autoCreateAndLaunchKeypad(typedName)
            }
        }

        // AUTOCOMPLETE TEXT WATCHER
        etUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                // Any edit clears the selection, including the setText made by tapping a
                // suggestion.
                selectedSubUser = null // Reset selection on change

                // In edit mode the plus button and suggestions stay hidden whatever is typed.
                if (query.isNotEmpty() && !isEditMode) {
                    btnAdd.visibility = android.view.View.VISIBLE
                    filterSuggestions(query)
                } else {
                    btnAdd.visibility = android.view.View.GONE
                    rvSuggestions.visibility = android.view.View.GONE
                }
            }
        })
    }

    private fun filterSuggestions(query: String) {
        filteredSubUsers.clear()
        // This is a substring match on lowercased names: the query "ab" matches both "Cab" and
        // "ABle". When nothing matches, the RecyclerView is hidden.
        val lowerQuery = query.lowercase()
        filteredSubUsers.addAll(allSubUsers.filter { 
            it.username.lowercase().contains(lowerQuery) 
        })
        // A full refresh is used because the list is rebuilt from scratch on each keystroke.
        suggestionAdapter?.notifyDataSetChanged()
        rvSuggestions.visibility = if (filteredSubUsers.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun launchKeypad(subUserId: Int, subUserName: String, parentId: Int) {
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // Session values come from UserPrefs, not from this screen; 0 and an empty name are passed
        // when none is stored.
        val sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        val sessionName = prefs.getString("SELECTED_SESSION_NAME", "") ?: ""

        val intent = Intent(this, KeypadActivity::class.java)
        intent.putExtra("sub_user_id", subUserId)
        intent.putExtra("sub_user_name", subUserName)
        intent.putExtra("parent_user_id", parentId)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("session_name", sessionName)
        // This activity is not finished here, so going back from the keypad returns to this
        // screen.
        startActivity(intent)
    }

    /**
     * Auto-create sub-user from + button, then launch keypad
     */
    private fun autoCreateAndLaunchKeypad(username: String) {
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // The new sub-user gets the logged-in user's stored rates, with defaults of 10, 500 and 0
        // when none are stored.
        val commission = prefs.getInt("USER_COMMISSION", 10)
        val compensation = prefs.getInt("USER_COMPENSATION", 500)
        val tutRatio = prefs.getInt("USER_TUT_RATIO", 0)
        val creatorSubUserId = prefs.getInt("SUB_USER_ID", 0)

        // Every outcome branch (success, a non-200 status, an exception) re-enables the button, so
        // it stays disabled exactly while the request is in flight.
        btnAdd.isEnabled = false // Disable button during request

        val executor = Executors.newSingleThreadExecutor()
        // The Handler is bound to the main looper, so the posted blocks can touch views and call
        // Toast.
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "add_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only the username needs URL encoding because the other values are Ints or fixed
                // text. is_active is always 1 here, and parent_user_id ties the new account to
                // this screen's parent.
                val postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                    "&commission_rate=$commission" +
                    "&compensation=$compensation" +
                    "&tut_ratio=$tutRatio" +
                    "&password=" +
                    "&is_active=1" +
                    "&app_type=enduser" +
                    "&created_by_sub_user_id=$creatorSubUserId" +
                    "&parent_user_id=$parentUserId"

                // Closing the writer finishes the request body; reading responseCode afterwards
                // sends the request and waits for the status line.
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }

                // Only 200 counts as success, and any other status is shown by number. The body is
                // read fully on the worker thread and handed to the main thread as a String.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        btnAdd.isEnabled = true
                        handleAutoCreateResponse(result, username)
                    }
                } else {
                    handler.post {
                        btnAdd.isEnabled = true
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    btnAdd.isEnabled = true
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // shutdown still lets the one submitted task finish, then the thread ends, so no executor
        // outlives its request.
        executor.shutdown()
    }

    private fun handleAutoCreateResponse(jsonString: String, username: String) {
        try {
            val json = JSONObject(jsonString)
            // This runs on the main thread. Success requires status to be exactly "success". A
            // missing or non-integer id throws and ends in the "Invalid Response" toast, so
            // nothing is added and the keypad is not opened.
            if (json.has("status") && json.getString("status") == "success") {
                val newId = json.getInt("id")
                
                // Add to local list for autocomplete
                allSubUsers.add(SimpleSubUser(newId, parentUserId, json.optInt("display_id", 0), username))
                
                Toast.makeText(this, "$username အကောင့်ဖွင့်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                
                // Auto-navigate to Keypad
                launchKeypad(newId, username, parentUserId)
            } else {
                // The server's message is shown when present, otherwise a generic "Error".
                val msg = if (json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetch existing active sub-users for autocomplete
     */
    private fun fetchExistingSubUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
                // A creator id of 0 means none is stored, so the created_by_sub_user_id filter is
                // left out and the list is requested by parent only.
                val creatorSubUserId = prefs.getInt("SUB_USER_ID", 0)
                
                var urlString = "${BASE_URL}get_sub_users.php?parent_user_id=$parentUserId&level=user"
                if (creatorSubUserId > 0) {
                    urlString += "&created_by_sub_user_id=$creatorSubUserId"
                }
                
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // Non-200 responses and exceptions are only logged, and the suggestion list keeps
                // its previous contents.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseExistingSubUsers(result) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseExistingSubUsers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // The list is cleared only after the data array has been obtained, so a payload
                // without "data" leaves it untouched. An entry missing id, parent_user_id or
                // username throws and stops the loop, so only the entries before it are kept.
                allSubUsers.clear()
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // Entries without is_active count as active, and any value other than 1
                    // excludes them. A missing display_id falls back to the 1-based array
                    // position, so the third entry gets 3 even when earlier entries were skipped.
                    val isActive = if (obj.has("is_active")) obj.getInt("is_active") == 1 else true
                    if (isActive) {
                        allSubUsers.add(SimpleSubUser(
                            obj.getInt("id"),
                            obj.getInt("parent_user_id"),
                            obj.optInt("display_id", i + 1),
                            obj.getString("username")
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetch next available display_id
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL("${BASE_URL}get_next_sub_user_id.php?parent_user_id=$parentUserId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                // A non-200 status changes nothing, so the label keeps whatever the layout shows.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(result)
                            // A status other than success leaves the label as it is, while a parse
                            // failure, a missing next_id or a network error sets it to "1".
                            if (json.getString("status") == "success") {
                                tvNextId.text = json.getInt("next_id").toString()
                            }
                        } catch (e: Exception) {
                            tvNextId.text = "1"
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { tvNextId.text = "1" }
            }
        }
        executor.shutdown()
    }

    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        // The switch value is sent in both modes, so in edit mode turning it off deactivates the
        // sub-user.
        val isActive = if (switchAccountStatus.isChecked) 1 else 0
        // An empty name shows a prompt toast and sends nothing.
        if (username.isEmpty()) {
            Toast.makeText(this, "အမည်ထည့်ပေးပါ", Toast.LENGTH_SHORT)
                .show()
            return
        }

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // As in the plus path, the rates come from stored preferences with the same defaults.
        val commission = prefs.getInt("USER_COMMISSION", 10)
        val compensation = prefs.getInt("USER_COMPENSATION", 500)
        val tutRatio = prefs.getInt("USER_TUT_RATIO", 0)

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // The mode picks the endpoint: update_sub_user.php in edit mode, add_sub_user.php
                // otherwise.
                val targetUrl = BASE_URL + if (isEditMode) "update_sub_user.php" else "add_sub_user.php"
                val url = URL(targetUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Get SubUserId to save creator identity
                val creatorSubUserId = prefs.getInt("SUB_USER_ID", 0)

                var postData = "username=${URLEncoder.encode(username, "UTF-8")}" +
                    "&commission_rate=$commission" +
                    "&compensation=$compensation" +
                    "&tut_ratio=$tutRatio" +
                    "&password=" +
                    "&is_active=$isActive" +
                    "&app_type=enduser" +
                    "&created_by_sub_user_id=$creatorSubUserId"

                if (isEditMode) {
                    // The update identifies the record by id, while the add below sends
                    // parent_user_id instead. Exactly one of them is appended, to match the
                    // endpoint.
                    postData += "&id=$editId"
                } else {
                    postData += "&parent_user_id=$parentUserId"
                }


                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }

                // Unlike the plus path, no button is disabled here, so each tap on Save sends its
                // own request.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val result = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        handleResponse(result)
                    }
                } else {
                    handler.post {
                        Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Add and update share this handling. Success closes the screen and returns to
            // whatever started it; any other status keeps the form open and shows the server's
            // message.
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    // Simple Adapter for Autocomplete Suggestions
    inner class SuggestionAdapter(
        private val items: List<SimpleSubUser>,
        private val onItemClick: (SimpleSubUser) -> Unit
    ) : RecyclerView.Adapter<SuggestionAdapter.VH>() {

        /**
         * Binds to the text1 view of the platform's one-line list item layout.
         */
        inner class VH(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
            val tvName: android.widget.TextView = itemView.findViewById(android.R.id.text1)
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
            // It is inflated with the parent for layout params, and attachToRoot is false because
            // RecyclerView attaches the view itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.tvName.text = item.username
            holder.tvName.textSize = 16f
            // The padding values are in pixels, so the spacing varies with screen density.
            holder.tvName.setPadding(24, 16, 24, 16)
            // The listener captures the item bound at this position, so the callback receives the
            // user shown in the row.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        /**
         * This reads the shared list's current size, which is why filterSuggestions only needs
         * notifyDataSetChanged after changing it.
         */
        override fun getItemCount() = items.size
    }
}
