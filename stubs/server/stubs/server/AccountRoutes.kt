/*
 * Stand-in for the app's account API (AccountRepository and its callers): sign-in codes, register,
 * login, recovery, profile, contacts, sessions, membership, usage, payments, complaints,
 * diagnostics and card membership status. Codes are issued here and only the last one issued for a
 * contact is accepted (StubServer.lastCode reads it). Billing answers unpaid: orders stay PENDING
 * until closed, capture never succeeds and the membership stays free.
 */
package stubs.server

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import stubs.server.StubState.Companion.PRIVACY_VERSION
import stubs.server.StubState.Companion.newId
import stubs.server.StubState.Companion.sha256

internal class AccountRoutes(private val state: StubState) {
    /** Plan id, monthly and yearly price in yuan, minutes and questions, as the app's plan list shows them. */
    private val plans = listOf(
        listOf("free", 0, 0, 120, 20),
        listOf("lite", 39, 299, 600, 100),
        listOf("plus", 69, 499, 1000, 200),
        listOf("pro", 99, 699, 1500, 300),
        listOf("max", 198, 1398, 4000, 800),
    )

    fun handle(call: Call): MockResponse = synchronized(state) {
        val now = System.currentTimeMillis()
        when (call.path) {
            "/health" -> ok(JSONObject().put("ok", true).put("privacyVersion", PRIVACY_VERSION))
            "/sms/code", "/email/code" -> post(call) { issueCode(call, call.path == "/email/code", now) }
            "/register" -> post(call) { register(call, now) }
            "/login" -> post(call) { login(call, now) }
            "/recover-phone", "/recover-email" -> post(call) { recover(call, call.path == "/recover-email") }
            else -> signedIn(call, user(call, now), now)
        }
    }

    private fun post(call: Call, block: () -> MockResponse): MockResponse =
        if (call.method == "POST") block() else throw Refusal(405, "METHOD_NOT_ALLOWED")

    private fun user(call: Call, now: Long): Account {
        val session = call.token?.let { state.sessions[it] } ?: throw Refusal(401, "SESSION_EXPIRED")
        session.lastSeenAt = now
        return state.accounts.firstOrNull { it.id == session.userId } ?: throw Refusal(401, "SESSION_EXPIRED")
    }

    private fun hash(account: String, password: String) = sha256("$account\n$password".toByteArray())

    private fun checkPassword(rule: String, password: String) {
        if (password.length !in 6..128) throw Refusal(400, rule)
    }

    private fun verify(account: Account, password: String) {
        if (account.passwordHash != hash(account.id, password)) throw Refusal(401, "INVALID_CREDENTIALS")
    }

    private fun privacy(body: JSONObject) {
        if (body.optString("privacyVersion") != PRIVACY_VERSION) throw Refusal(400, "PRIVACY_REQUIRED")
    }

    private fun contact(body: JSONObject, email: Boolean): String {
        val value = body.optString(if (email) "email" else "phone").trim()
        if (email && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value)) throw Refusal(400, "EMAIL_RULE")
        if (!email && !Regex("1[3-9]\\d{9}").matches(value)) throw Refusal(400, "PHONE_RULE")
        return if (email) value.lowercase() else value
    }

    private fun owner(contact: String, email: Boolean) =
        state.accounts.firstOrNull { (if (email) it.email else it.phone) == contact }

    private fun taken(email: Boolean) = Refusal(409, if (email) "EMAIL_TAKEN" else "PHONE_TAKEN")

    /** Accepts only the last code issued to this contact for this purpose, once. */
    private fun takeCode(contact: String, body: JSONObject, email: Boolean, purpose: String) {
        val given = body.optString(if (email) "emailCode" else "smsCode").trim()
        val issued = state.codes[contact]
        if (issued == null || issued.purpose != purpose || issued.code != given) throw Refusal(400, if (email) "EMAIL_CODE_INVALID" else "SMS_CODE_INVALID")
        state.codes.remove(contact)
    }

    private fun issueCode(call: Call, email: Boolean, now: Long): MockResponse {
        val body = call.json
        val contact = contact(body, email)
        when (val purpose = body.optString("purpose")) {
            "register" -> if (owner(contact, email) != null) throw taken(email)
            "recover" -> Unit
            "bind" -> {
                val user = user(call, now)
                verify(user, body.optString("password"))
                privacy(body)
                if (owner(contact, email)?.takeIf { it.id != user.id } != null) throw taken(email)
            }
            else -> throw Refusal(400, "BAD_REQUEST", JSONObject().put("purpose", purpose))
        }
        val issued = IssuedCode(contact, StubState.digits(6), body.optString("purpose"), now)
        state.codes[contact] = issued
        state.onCodeIssued?.invoke(contact, issued.code)
        return ok(JSONObject().put("ok", true).put("retryAfterSeconds", 60))
    }

    private fun session(account: Account, call: Call, now: Long): JSONObject {
        val token = newId() + newId()
        val device = call.header("X-Client-Device") ?: call.header("User-Agent") ?: "unknown"
        state.sessions[token] = Session(token, newId(), account.id, device, now, now)
        return JSONObject().put("token", token).put("user", account.json()).put("expiresAt", now + 30L * 86_400_000)
    }

    private fun register(call: Call, now: Long): MockResponse {
        val body = call.json
        val username = body.optString("username").trim().lowercase()
        if (!Regex("[a-z0-9_]{3,32}").matches(username)) throw Refusal(400, "USERNAME_RULE")
        val password = body.optString("password")
        checkPassword("PASSWORD_RULE", password)
        privacy(body)
        val email = body.has("email")
        val contact = contact(body, email)
        if (state.accounts.any { it.username == username }) throw Refusal(409, "USERNAME_TAKEN")
        if (owner(contact, email) != null) throw taken(email)
        takeCode(contact, body, email, "register")
        val id = newId()
        val account = Account(id, username, hash(id, password), username, if (email) "" else contact, if (email) contact else "")
        state.accounts += account
        return ok(session(account, call, now))
    }

    private fun login(call: Call, now: Long): MockResponse {
        val body = call.json
        val name = body.optString("username").trim()
        // The username, or a bound phone number or e-mail address, names the account.
        val account = state.accounts.firstOrNull { name.isNotEmpty() && (it.username == name.lowercase() || it.phone == name || it.email == name.lowercase()) }
            ?: throw Refusal(401, "INVALID_CREDENTIALS")
        verify(account, body.optString("password"))
        return ok(session(account, call, now))
    }

    private fun recover(call: Call, email: Boolean): MockResponse {
        val body = call.json
        val contact = contact(body, email)
        takeCode(contact, body, email, "recover")
        val account = owner(contact, email) ?: throw Refusal(400, "RECOVERY_INVALID")
        val password = body.optString("newPassword")
        checkPassword("PASSWORD_RULE", password)
        account.passwordHash = hash(account.id, password)
        state.sessions.values.removeAll { it.userId == account.id }
        return ok(JSONObject().put("ok", true).put("username", account.username))
    }

    private fun signedIn(call: Call, user: Account, now: Long): MockResponse {
        val body = call.json
        val segments = call.segments
        return when {
            call.path == "/me" && call.method == "GET" -> ok(JSONObject().put("user", user.json()))
            call.path == "/me" && call.method == "PATCH" || call.path == "/profile" && call.method == "POST" -> {
                val nickname = body.optString("nickname").trim()
                if (nickname.length !in 1..30) throw Refusal(400, "NICKNAME_RULE")
                if (state.blocked(nickname)) throw Refusal(422, "CONTENT_POLICY_BLOCKED")
                user.nickname = nickname
                // /profile answers with the whole session, /me with the user.
                if (call.path == "/profile") ok(JSONObject().put("token", call.token).put("user", user.json()))
                else ok(JSONObject().put("user", user.json()))
            }
            call.path == "/me" && call.method == "DELETE" -> {
                verify(user, body.optString("password"))
                state.accounts.remove(user)
                state.sessions.values.removeAll { it.userId == user.id }
                ok(JSONObject().put("ok", true))
            }
            call.path == "/me/password" -> post(call) {
                val password = body.optString("password")
                checkPassword("PASSWORD_RULE", password)
                if (password != body.optString("confirmation")) throw Refusal(400, "PASSWORD_RULE")
                user.passwordHash = hash(user.id, password)
                ok(JSONObject().put("ok", true))
            }
            call.path == "/password" -> post(call) {
                verify(user, body.optString("password"))
                val password = body.optString("newPassword")
                checkPassword("PASSWORD_RULE", password)
                user.passwordHash = hash(user.id, password)
                state.sessions.values.removeAll { it.userId == user.id }
                ok(JSONObject().put("ok", true))
            }
            call.path == "/phone" || call.path == "/email" -> post(call) {
                val email = call.path == "/email"
                verify(user, body.optString("password"))
                privacy(body)
                val contact = contact(body, email)
                if (owner(contact, email)?.takeIf { it.id != user.id } != null) throw taken(email)
                takeCode(contact, body, email, "bind")
                if (email) user.email = contact else user.phone = contact
                ok(JSONObject().put("user", user.json()))
            }
            call.path == "/sessions" -> ok(JSONObject().put("sessions", JSONArray(state.sessions.values.filter { it.userId == user.id }.sortedByDescending { it.lastSeenAt }.map {
                JSONObject().put("id", it.id).put("current", it.token == call.token).put("device", it.device).put("createdAt", it.createdAt).put("lastSeenAt", it.lastSeenAt)
            })))
            call.path == "/sessions/others" && call.method == "DELETE" -> {
                state.sessions.values.removeAll { it.userId == user.id && it.token != call.token }
                ok(JSONObject().put("ok", true))
            }
            call.path == "/logout" -> post(call) {
                state.sessions.remove(call.token)
                ok(JSONObject().put("ok", true))
            }
            call.path == "/subscription" -> ok(subscription(user, now))
            call.path == "/usage" -> ok(usage(call, user, now))
            call.path == "/payments/catalog" -> ok(JSONObject()
                .put("plans", JSONArray(plans.map { (id, monthly, yearly, minutes, questions) ->
                    JSONObject().put("id", id).put("monthly", monthly).put("yearly", yearly).put("minutes", minutes).put("questions", questions)
                }))
                .put("methods", JSONArray().put(JSONObject().put("id", "wechat")).put(JSONObject().put("id", "alipay")).put(JSONObject().put("id", "paypal").put("sandbox", false))))
            call.path == "/payments/quote" -> post(call) { ok(JSONObject().put("quote", quote(body, now))) }
            call.path == "/payments/orders" -> post(call) { order(body, user, now) }
            segments.size >= 3 && segments[0] == "payments" && segments[1] == "orders" -> {
                val order = state.orders[segments[2]]?.takeIf { it.userId == user.id } ?: throw Refusal(404, "ORDER_NOT_FOUND")
                if (order.status == "PENDING" && order.expiresAt < now) order.status = "CLOSED"
                when (segments.getOrNull(3)) {
                    null -> ok(JSONObject().put("order", order.json()))
                    // No payment ever reaches the stand-in, so there is nothing to capture.
                    "capture" -> throw Refusal(402, "PAYMENT_NOT_COMPLETED", JSONObject().put("order", order.json()))
                    "cancel" -> {
                        if (order.status == "PENDING") order.status = "CLOSED"
                        ok(JSONObject().put("order", order.json()))
                    }
                    else -> throw Refusal(404, "NOT_FOUND")
                }
            }
            call.path == "/complaints" && call.method == "GET" -> ok(JSONObject().put("complaints", JSONArray(state.complaints.filter { it.userId == user.id }.sortedByDescending { it.createdAt }.map { it.json() })))
            call.path == "/complaints" && call.method == "POST" -> {
                if (body.optString("description").isBlank() || body.optString("category").isBlank()) throw Refusal(400, "COMPLAINT_INVALID")
                val complaint = Complaint(newId(), user.id, body, now)
                state.complaints += complaint
                ok(JSONObject().put("ok", true).put("complaint", complaint.json()))
            }
            call.path == "/diagnostics" && call.method == "POST" -> {
                val id = body.optString("id").ifBlank { throw Refusal(400, "DIAGNOSTICS_UNAVAILABLE") }
                state.diagnostics[id] = JSONObject(body.toString()).put("userId", user.id).put("receivedAt", now)
                ok(JSONObject().put("id", id))
            }
            segments.size == 2 && segments[0] == "diagnostics" -> {
                val found = state.diagnostics[segments[1]]?.takeIf { it.optString("userId") == user.id } ?: throw Refusal(404, "DIAGNOSTIC_NOT_FOUND")
                ok(JSONObject().put("id", found.getString("id")).put("receivedAt", found.getLong("receivedAt")))
            }
            call.path == "/recording-cards/status" -> {
                val sn = call.query("sn").orEmpty().trim()
                if (!Regex("[A-Za-z0-9_-]{4,64}").matches(sn)) throw Refusal(400, "SN_INVALID")
                // The stand-in knows no card policies: nothing to activate, no gift to claim.
                ok(JSONObject()
                    .put("sn", sn)
                    .put("activation", JSONObject().put("state", "unverified"))
                    .put("gift", JSONObject().put("state", "unavailable"))
                    .put("availability", JSONObject().put("activation", false).put("gift", false)))
            }
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }

    private fun period(now: Long): Pair<Long, Long> {
        val month = YearMonth.from(Instant.ofEpochMilli(now).atOffset(ZoneOffset.UTC))
        return month.atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() to
            month.plusMonths(1).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
    }

    private fun minutesQuota(now: Long): JSONObject {
        val (start, end) = period(now)
        return state.quotaJson()
            .put("usedMinutes", state.minutesUsed())
            .put("allowanceMinutes", state.limitMinutes)
            .put("periodStart", start)
            .put("periodEnd", end)
    }

    private fun questionQuota(user: Account, now: Long): JSONObject {
        val (start, end) = period(now)
        val used = state.questionsUsed(user.id)
        return JSONObject()
            .put("used", used).put("limit", state.questionLimit)
            .put("usedQuestions", used).put("limitQuestions", state.questionLimit)
            .put("remainingQuestions", (state.questionLimit - used).coerceAtLeast(0))
            .put("temporary", false)
            .put("periodStart", start).put("periodEnd", end)
    }

    /** Always the free plan: nothing the stand-in does makes a membership paid. */
    private fun subscription(user: Account, now: Long): JSONObject = JSONObject()
        .put("plan", "free")
        .put("billingPeriod", "monthly")
        .put("status", "free")
        .put("expiresAt", 0)
        .put("quota", minutesQuota(now))
        .put("questionQuota", questionQuota(user, now))

    private fun quote(body: JSONObject, now: Long): JSONObject {
        val plan = plans.firstOrNull { it[0] == body.optString("plan") && it[1] as Int > 0 } ?: throw Refusal(400, "PLAN_INVALID")
        val yearly = when (body.optString("period")) {
            "monthly" -> false
            "yearly" -> true
            else -> throw Refusal(400, "PLAN_INVALID")
        }
        val amount = (if (yearly) plan[2] else plan[1]) as Int * 100
        return JSONObject()
            .put("plan", plan[0]).put("period", body.optString("period"))
            .put("action", "purchase").put("currentPlan", "free")
            .put("amount", amount).put("currency", "CNY")
            .put("targetCharge", amount).put("currentCredit", 0)
            .put("limitMinutes", plan[3])
            .put("startsAt", now).put("expiresAt", now + (if (yearly) 365L else 30L) * 86_400_000)
            .put("quoteExpiresAt", now + 15 * 60_000)
    }

    /** Opens a PENDING order and hands back what the payment method needs; nothing ever pays it. */
    private fun order(body: JSONObject, user: Account, now: Long): MockResponse {
        val method = body.optString("method")
        if (method !in listOf("wechat", "alipay", "paypal")) throw Refusal(400, "PAYMENT_UNAVAILABLE")
        val quote = quote(body, now)
        val requestId = body.optString("requestId").ifBlank { newId() }
        val existing = state.orders.values.firstOrNull { it.userId == user.id && it.requestId == requestId && it.status == "PENDING" }
        // PayPal charges in US cents; the stand-in converts at 7 yuan to the dollar.
        val amount = if (method == "paypal") (quote.getInt("amount") + 6) / 7 else quote.getInt("amount")
        if (body.has("expectedAmount") && body.optInt("expectedAmount") != (existing?.amount ?: amount)) throw Refusal(409, "AMOUNT_CHANGED")
        val order = existing ?: Order(newId(), user.id, quote.getString("plan"), quote.getString("period"), method, requestId, amount,
            if (method == "paypal") "USD" else "CNY", now, now + 15 * 60_000).also { state.orders[it.id] = it }
        val payment = when (method) {
            "wechat" -> JSONObject()
                .put("appId", cn.draridex.jiyi.BuildConfig.WECHAT_APP_ID).put("partnerId", "").put("prepayId", "prepay-${order.id}")
                .put("packageValue", "Sign=WXPay").put("nonceStr", order.id.take(16)).put("timeStamp", (order.createdAt / 1000).toString())
                .put("sign", sha256("${order.id}\n${order.amount}".toByteArray()))
            "alipay" -> JSONObject().put("sandbox", false)
                .put("orderString", "out_trade_no=${order.id}&total_amount=${order.amount / 100}.${"%02d".format(order.amount % 100)}&subject=${order.plan}-${order.period}")
            else -> JSONObject().put("sandbox", false).put("approved", false).put("clientId", "stand-in").put("merchantId", "stand-in").put("orderId", "PAYPAL-${order.id}")
        }
        return ok(JSONObject().put("order", order.json()).put("payment", payment))
    }

    private fun usage(call: Call, user: Account, now: Long): JSONObject {
        val pageSize = 20
        val month = call.query("month") ?: YearMonth.now(ZoneOffset.UTC).toString()
        val offset = ZoneOffset.ofTotalSeconds((call.query("offset")?.toIntOrNull() ?: 0).coerceIn(-18 * 60, 18 * 60) * 60)
        val mode = call.query("mode") ?: "day"
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val questions = call.query("kind") == "questions"
        val day = call.query("day").orEmpty()
        fun dayOf(at: Long) = Instant.ofEpochMilli(at).atOffset(offset).toLocalDate().toString()
        val ofKind = state.usage.filter { it.userId == user.id && (it.kind == "question") == questions }
        val events = ofKind.filter { dayOf(it.createdAt).startsWith(month) && (day.isEmpty() || dayOf(it.createdAt) == day) }.sortedByDescending { it.createdAt }
        val days = events.groupBy { dayOf(it.createdAt) }.map { (date, list) ->
            JSONObject().put("jobId", date).put("day", date).put("count", list.sumOf { it.count }).put("seconds", list.sumOf { it.seconds })
        }
        val rows = if (mode == "event") events.map {
            JSONObject().put("jobId", it.jobId).put("kind", it.kind).put("seconds", it.seconds).put("count", it.count)
                .put("title", it.title).put("createdAt", it.createdAt).put("recordedAt", it.createdAt).put("day", dayOf(it.createdAt)).put("bucket", "free")
        } else days
        val today = ofKind.filter { dayOf(it.createdAt) == dayOf(now) }
        val (_, end) = period(now)
        return JSONObject()
            .put("month", month).put("page", page).put("mode", mode)
            .put("hasMore", rows.size > page * pageSize)
            .put("rows", JSONArray(rows.drop((page - 1) * pageSize).take(pageSize)))
            .put("days", JSONArray(days))
            .put("totals", JSONObject().put("count", events.size).put("seconds", events.sumOf { it.seconds }))
            .put("today", JSONObject().put("count", today.sumOf { it.count }).put("seconds", today.sumOf { it.seconds }))
            .put("quota", minutesQuota(now))
            .put("questionQuota", questionQuota(user, now))
            .put("resetSeconds", ((end - now) / 1000).toDouble())
    }
}
