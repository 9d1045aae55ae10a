// Stand-in for the app's PHP backend (BASE_URL + name.php), which this project cannot have.
// One process on this machine serves the endpoints the app calls over HTTP, keeps its data in
// memory, and computes every answer from what the app sent. Only what an administrator sets per
// session (winning number, closed numbers, front numbers, break amounts) comes from
// stubs/backend-seed.json. Tests start it in-process on a free port; by hand:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BackendStub -Dexec.arguments=8080
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(seedFile: File = File("stubs/backend-seed.json")) {

    class Session(val winningNumber: String, val closed: MutableList<String>, val front: List<String>, val breakAmounts: JSONObject)

    class SubUser(val id: Int, val parentUserId: Int, val displayId: Int, var username: String, var isActive: Int, val createdBy: Int)

    class Voucher(
        val id: Int, val subUserId: Int, val parentUserId: Int, val voucherNo: Int, val sessionId: Int,
        val adminId: Int, var createdAt: Long, val items: MutableList<Pair<String, Int>>
    )

    val sessions = mutableMapOf<Int, Session>()
    val subUsers = mutableListOf<SubUser>()
    val vouchers = mutableListOf<Voucher>()
    private var nextId = 1
    private var server: HttpServer? = null

    init {
        val seed = JSONObject(seedFile.readText()).getJSONObject("sessions")
        for (key in seed.keys()) {
            val s = seed.getJSONObject(key)
            fun list(name: String) = s.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            sessions[key.toInt()] = Session(s.optString("winning_number"), list("closed_numbers").toMutableList(), list("front_numbers"),
                s.optJSONObject("break_amounts") ?: JSONObject())
        }
    }

    /** Starts serving on the port (0 = any free port) and returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery ?: ""
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        val params = (query.split("&") + body.split("&")).filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val reply = synchronized(this) {
            try {
                handle(exchange.requestURI.path.substringAfterLast("/"), params)
            } catch (e: Exception) {
                error(e.message ?: "bad request")
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    private fun success() = JSONObject().put("status", "success")

    private fun handle(endpoint: String, p: Map<String, String>): JSONObject {
        fun int(name: String) = p[name]?.toIntOrNull() ?: 0
        val sessionFilter = p["session_id"]?.toIntOrNull()
        fun inSession(v: Voucher) = sessionFilter == null || v.sessionId == sessionFilter
        val session = sessions[int("session_id")]
        return when (endpoint) {
            "get_next_sub_user_id.php" -> success().put("next_id", nextDisplayId(int("parent_user_id")))

            "get_sub_users.php" -> success().put("data", JSONArray(subUsers.filter {
                it.parentUserId == int("parent_user_id") && (p["created_by_sub_user_id"] == null || it.createdBy == int("created_by_sub_user_id"))
            }.map { subUserJson(it) }))

            "add_sub_user.php" -> {
                val name = p["username"]?.trim() ?: ""
                val parent = int("parent_user_id")
                if (name.isEmpty()) return error("Name is required")
                if (subUsers.any { it.parentUserId == parent && it.username.equals(name, ignoreCase = true) }) return error("Name already used")
                val user = SubUser(nextId++, parent, nextDisplayId(parent), name, int("is_active"), int("created_by_sub_user_id"))
                subUsers.add(user)
                success().put("id", user.id).put("display_id", user.displayId)
            }

            "update_sub_user.php" -> {
                val user = subUsers.find { it.id == int("id") } ?: return error("Unknown sub-user")
                user.username = p["username"]?.trim() ?: user.username
                user.isActive = int("is_active")
                success()
            }

            "add_voucher.php" -> {
                val closed = session?.closed ?: emptyList()
                val items = parseItems(p["items"]).filter { it.first.padStart(3, '0') !in closed }
                if (items.isEmpty()) return JSONObject().put("status", "rejected").put("message", "All numbers are closed")
                val subUserId = int("sub_user_id")
                val sessionId = int("session_id")
                val voucherNo = (vouchers.filter { it.subUserId == subUserId && it.sessionId == sessionId }.maxOfOrNull { it.voucherNo } ?: 0) + 1
                val voucher = Voucher(nextId++, subUserId, int("parent_user_id"), voucherNo, sessionId, int("admin_id"),
                    System.currentTimeMillis(), items.toMutableList())
                vouchers.add(voucher)
                success().put("voucher_no", voucherNo).put("total_amount", items.sumOf { it.second })
            }

            "add_voucher_items.php" -> {
                val voucher = vouchers.find { it.id == int("voucher_id") } ?: return error("Unknown voucher")
                voucher.items.addAll(parseItems(p["items"]))
                success()
            }

            "get_vouchers.php" -> success().put("data", JSONArray(vouchers.filter { it.subUserId == int("sub_user_id") && inSession(it) }.map { voucherJson(it) }))

            "search_vouchers.php" -> {
                val creator = int("creator_sub_user_id")
                val search = p["search"] ?: ""
                val matched = subUsers.filter {
                    it.parentUserId == int("parent_user_id") && it.username.contains(search, ignoreCase = true) &&
                        (it.id == creator || it.createdBy == creator)
                }
                val found = vouchers.filter { v -> matched.any { it.id == v.subUserId } && inSession(v) }
                success().put("data", JSONArray(found.map { voucherJson(it) }))
                    .put("total_amount", found.sumOf { v -> v.items.sumOf { it.second } })
                    .put("matched_users", JSONArray(matched.map { JSONObject().put("id", it.id).put("username", it.username) }))
            }

            "delete_voucher.php" -> if (vouchers.removeIf { it.id == int("voucher_id") }) success() else error("Unknown voucher")

            "get_voucher_items.php" -> {
                val voucher = vouchers.find { it.id == int("voucher_id") } ?: return error("Unknown voucher")
                success().put("data", JSONArray(voucher.items.map { JSONObject().put("number", it.first).put("amount", it.second) }))
            }

            "get_combined_numbers.php" -> {
                val sums = sumByNumber(vouchers.filter { it.subUserId == int("sub_user_id") && inSession(it) })
                success().put("data", JSONArray(sums.entries.mapIndexed { i, (number, amount) ->
                    JSONObject().put("index", i + 1).put("number", number).put("amount", amount)
                })).put("grand_total", sums.values.sum())
            }

            "get_winning_numbers.php" ->
                if (session == null || session.winningNumber.isEmpty()) error("No winning number")
                else success().put("data", JSONObject().put("number", session.winningNumber))

            "get_closed_numbers.php" -> success().put("data", JSONArray(session?.closed.orEmpty().map { JSONObject().put("number", it) }))

            "get_front_numbers.php" -> success().put("data", JSONArray(session?.front.orEmpty().map { JSONObject().put("number", it) }))

            "get_break_amounts.php" -> success().put("data", session?.breakAmounts ?: JSONObject())

            "get_admin_aggregated_numbers.php" -> JSONObject().put("success", true).put("data", JSONObject(sumByNumber(
                vouchers.filter { it.adminId == int("admin_id") && it.sessionId == int("session_id") }
            ) as Map<*, *>))

            else -> error("Unknown endpoint $endpoint")
        }
    }

    private fun nextDisplayId(parent: Int) =
        (subUsers.filter { it.parentUserId == parent }.maxOfOrNull { it.displayId } ?: 0) + 1

    private fun parseItems(text: String?): List<Pair<String, Int>> {
        val array = JSONArray(text ?: "[]")
        return (0 until array.length()).map { array.getJSONObject(it).let { o -> o.getString("number") to o.getInt("amount") } }
    }

    private fun sumByNumber(list: List<Voucher>): Map<String, Int> =
        list.flatMap { it.items }.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }.toSortedMap()

    private fun subUserJson(u: SubUser) = JSONObject().put("id", u.id).put("parent_user_id", u.parentUserId)
        .put("display_id", u.displayId).put("username", u.username).put("is_active", u.isActive)

    private fun voucherJson(v: Voucher) = JSONObject().put("id", v.id).put("sub_user_id", v.subUserId)
        .put("parent_user_id", v.parentUserId).put("voucher_no", v.voucherNo).put("total_amount", v.items.sumOf { it.second })
        .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(v.createdAt)))
        .put("item_count", v.items.size).put("sub_user_name", subUsers.find { it.id == v.subUserId }?.username ?: "")

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = BackendStub().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Backend stand-in on http://127.0.0.1:$port/backend/")
        }
    }
}
