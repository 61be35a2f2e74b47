/*
 * Emulates an account API on the device. call() dispatches on path and method: it loads the whole
 * users JSON map from shared preferences, changes it, and writes it back. Register and login need
 * no session. Every other path needs the stored session's token to equal the token saved on that
 * user's record. Passwords are kept only as salted PBKDF2 hashes.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** Offline account store kept in shared preferences. */
class LocalAccounts(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("local-test-accounts-v1", Context.MODE_PRIVATE)
    /**
     * The lock lives in the companion, so all instances share it and each read-modify-write of the
     * users map runs alone within the process.
     */
    companion object { private val lock = Any() }

    /**
     * PBKDF2-HMAC-SHA256 with 210,000 iterations and a 256-bit key gives a 32-byte hash.
     */
    private fun hash(password: String, salt: ByteArray): ByteArray {
        val chars = password.toCharArray()
        val spec = PBEKeySpec(chars, salt, 210_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun setPassword(user: JSONObject, password: String) {
        if (password.length !in 6..128) throw AccountException("PASSWORD_RULE")
        // A fresh 16-byte salt on every set means the same password stores a different hash each
        // time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        user.put("salt", encode(salt)).put("hash", encode(hash(password, salt)))
    }

    private fun verify(user: JSONObject, password: String) {
        // A password of the wrong length fails with the same error as a mismatch and skips the
        // costly hashing.
        if (password.length !in 6..128) throw AccountException("INVALID_CREDENTIALS")
        val expected = Base64.decode(user.getString("hash"), Base64.NO_WRAP)
        val actual = hash(password, Base64.decode(user.getString("salt"), Base64.NO_WRAP))
        // MessageDigest.isEqual compares all bytes rather than stopping at the first difference.
        if (!MessageDigest.isEqual(expected, actual)) throw AccountException("INVALID_CREDENTIALS")
    }

    /**
     * Only id, username and nickname leave this class; salt, hash, token and signedInAt stay
     * internal.
     */
    private fun publicUser(user: JSONObject) = JSONObject()
        .put("id", user.getString("id"))
        .put("username", user.getString("username"))
        .put("nickname", user.getString("nickname"))

    private fun save(users: JSONObject) {
        // commit() writes synchronously and returns false on failure, and check turns that into an
        // IllegalStateException.
        check(prefs.edit().putString("users", users.toString()).commit())
    }

    fun call(path: String, method: String, body: JSONObject): JSONObject = synchronized(lock) {
        val users = JSONObject(prefs.getString("users", "{}")!!)
        if (path == "/register" || path == "/login") {
            // For example, " Alice_1 " becomes "alice_1" and passes, while "ab" fails the 3 to 32
            // length.
            val username = body.optString("username").trim().lowercase(Locale.ROOT)
            if (!username.matches(Regex("[a-z0-9_]{3,32}"))) throw AccountException("USERNAME_RULE")
            val password = body.optString("password")
            val user = if (path == "/register") {
                if (users.has(username)) throw AccountException("USERNAME_TAKEN")
                JSONObject().put("id", "local-${UUID.randomUUID()}").put("username", username).put("nickname", username)
                    .also { setPassword(it, password); users.put(username, it) }
            } else {
                users.optJSONObject(username)?.also { verify(it, password) } ?: throw AccountException("INVALID_CREDENTIALS")
            }
            // Each sign-in replaces the saved token, so only the most recent sign-in passes the
            // session check below.
            val token = UUID.randomUUID().toString()
            user.put("token", token).put("signedInAt", System.currentTimeMillis())
            save(users)
            return JSONObject().put("localOnly", true).put("token", token).put("user", publicUser(user))
        }

        // Without a stored session, or once the user record is gone, the request fails as
        // SESSION_EXPIRED.
        val current = AccountSession.read(context) ?: throw AccountException("SESSION_EXPIRED")
        val username = current.getJSONObject("user").getString("username")
        val user = users.optJSONObject(username) ?: throw AccountException("SESSION_EXPIRED")
        // A blank token means logout or a password change has already ended the session.
        if (user.optString("token").isBlank() || user.optString("token") != current.optString("token")) {
            throw AccountException("SESSION_EXPIRED")
        }
        when {
            path == "/me" && method == "GET" -> JSONObject().put("user", publicUser(user))
            path == "/me" && method == "PATCH" -> {
                val nickname = body.optString("nickname").trim()
                if (nickname.length !in 1..30) throw AccountException("NICKNAME_RULE")
                user.put("nickname", nickname); save(users); JSONObject().put("user", publicUser(user))
            }
            // Only one session is ever listed because each user keeps one token.
            path == "/sessions" -> JSONObject().put("sessions", JSONArray().put(
                JSONObject().put("current", true).put("createdAt", user.getLong("signedInAt"))
            ))
            // Nothing changes here because other sessions cannot exist.
            path == "/sessions/others" -> JSONObject().put("ok", true)
            path == "/logout" -> { user.remove("token"); save(users); JSONObject().put("ok", true) }
            path == "/password" -> {
                verify(user, body.optString("password"))
                setPassword(user, body.optString("newPassword"))
                // Removing the token signs the caller out after the password changes.
                user.remove("token"); save(users); JSONObject().put("ok", true)
            }
            path == "/me" && method == "DELETE" -> {
                // Deletion requires the current password and drops the whole record, token
                // included.
                verify(user, body.optString("password")); users.remove(username); save(users)
                JSONObject().put("ok", true)
            }
            else -> throw AccountException("UNAVAILABLE")
        }
    }
}
