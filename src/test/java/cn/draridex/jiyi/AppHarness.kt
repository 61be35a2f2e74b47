package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import stubs.server.StubServer

/**
 * What the tests share: the stand-in server, started once per JVM with the app's base URLs pointed
 * at it before any app class reads them, and the app's start the way the launcher does it.
 */
object AppHarness {
    val serverUrl: String by lazy {
        allowPatch()
        StubServer.start().also { System.setProperty("jiyi.server", it) }
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Fresh server state, and the launcher's intent started as Android starts it. */
    fun launch(): ActivityScenario<MainActivity> {
        serverUrl
        StubServer.reset()
        // Library caches that outlive a test's Application: the view-model factory keeps the first
        // Application it was given, so this test's view models get this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider caches each authority's roots, which name the last test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The app's process-wide state starts anew with its process on a device; the test JVM keeps it.
        ProcessingState.state.value = RecorderUiState()
        ProcessingState.quotaRejection.value = null
        ProcessingState.owner = ""
        RecorderFeedback.failures.value.forEach { RecorderFeedback.forget(it.owner) }
        repeat(RecorderFeedback.otherDialogs) { RecorderFeedback.dialogClosed() }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return ActivityScenario.launch(intent)
    }

    /**
     * Registers a phone account through the app's own account code (the code the stand-in issued,
     * then register) and leaves its session stored, as a sign-up in the app does.
     */
    fun signIn(phone: String = "13800138000", password: String = "secret-123"): JSONObject = runBlocking(Dispatchers.IO) {
        serverUrl
        val repository = AccountRepository(context)
        repository.call("/sms/code", "POST", JSONObject().put("phone", phone).put("purpose", "register"))
        register(
            repository, context, mutableStateOf("user$phone"), mutableStateOf(password), mutableStateOf(false),
            mutableStateOf(phone), mutableStateOf(StubServer.lastCode(phone)!!), mutableStateOf(password), mutableStateOf("register"),
        )
        AccountSession.read(context)!!
    }

    /**
     * The JVM's HttpURLConnection, which Robolectric uses, refuses PATCH (Android's accepts it);
     * the method list is widened for the test JVM only.
     */
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val type = unsafe.javaClass
        val base = type.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, field)
        val offset = type.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, field) as Long
        val methods = type.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Array<*>
        if ("PATCH" !in methods) {
            type.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java)
                .invoke(unsafe, base, offset, methods.map { it as String }.plus("PATCH").toTypedArray())
        }
    }
}
