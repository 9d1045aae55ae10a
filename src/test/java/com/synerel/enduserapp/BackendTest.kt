package com.synerel.enduserapp

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Starts the backend stand-in on a free port and points the app's "UserPrefs" at it. */
abstract class BackendTest {
    lateinit var backend: BackendStub
    private var baseUrl = ""
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        backend = BackendStub()
        baseUrl = "http://127.0.0.1:${backend.start(0)}/backend/"
        prefs.edit().putString("BASE_URL", baseUrl).putInt("ADMIN_ID", 7).putInt("USER_ID", 10)
            .putInt("SELECTED_SESSION_ID", 1).putString("SELECTED_SESSION_NAME", "Morning").commit()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Runs the main looper until the background requests' handler posts make [done] true. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Calls the backend as the app does, with form parameters. */
    fun call(endpoint: String, vararg params: Pair<String, Any>): JSONObject {
        val conn = URL(baseUrl + endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { out ->
            out.write(params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }.toByteArray())
        }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }

    fun addSubUser(name: String, parent: Int = 10, creator: Int = 0): Int =
        call("add_sub_user.php", "username" to name, "parent_user_id" to parent, "is_active" to 1, "created_by_sub_user_id" to creator).getInt("id")

    fun addVoucher(subUserId: Int, vararg items: Pair<String, Int>, session: Int = 1): JSONObject =
        call("add_voucher.php", "sub_user_id" to subUserId, "parent_user_id" to 10, "session_id" to session, "admin_id" to 7,
            "items" to items.joinToString(",", "[", "]") { (n, a) -> "{\"number\":\"$n\",\"amount\":$a}" })
}
