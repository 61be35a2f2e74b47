package cn.draridex.jiyi

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part where Robolectric only records or waits. step() lets the main looper's
 * clock follow the wall clock while the test waits (so handler ticks such as the recording meter
 * and coroutine delays run as time passes while real threads record and upload), then hands on
 * started services: each intent the app
 * started (startService, startForegroundService, a notification action) goes to the one running
 * instance of its service, created on first use, with a rising start id; a service that stopped
 * itself (stopSelf, or stopSelf with its latest start id) is destroyed, and the next intent creates
 * it anew. Call step() wherever the app may have started one, e.g. inside waitUntil.
 */
object TestSystem {
    private var application: Application? = null
    private val running = linkedMapOf<String, ServiceController<out Service>>()
    private val lastStartId = mutableMapOf<String, Int>()
    private var startId = 0

    /**
     * Runs once for each new instance, after onCreate and before its first start command: the
     * place to give a service's own context the device state a test sets up (Robolectric keeps
     * some system services, such as AudioManager's devices, per context).
     */
    var whenCreated: (Service) -> Unit = {}

    private var wallClock = 0L

    fun step() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (application !== app) {
            application = app
            running.clear()
            lastStartId.clear()
            whenCreated = {}
            wallClock = System.nanoTime()
        }
        // At most a tenth of a second a step: time the test spends between its waits does not
        // pass at once on the app's clock.
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos((now - wallClock).coerceAtMost(100_000_000)))
        wallClock = now
        destroyStopped()
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = running.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                    .also { whenCreated(it.get()) }
            }
            lastStartId[name] = ++startId
            controller.withIntent(intent).startCommand(0, startId)
            destroyStopped()
        }
    }

    /** Ends the test as Android ends a process: every running service is destroyed. */
    fun shutDown() {
        running.values.reversed().forEach { it.destroy() }
        running.clear()
    }

    /** The running instance of a service, if any. */
    fun <T : Service> get(type: Class<T>): T? = running[type.name]?.get()?.let(type::cast)

    private fun destroyStopped() {
        val iterator = running.entries.iterator()
        while (iterator.hasNext()) {
            val (name, controller) = iterator.next()
            val shadow = shadowOf(controller.get())
            if (shadow.isStoppedBySelf && shadow.stopSelfId.let { it <= 0 || it == lastStartId[name] }) {
                iterator.remove()
                controller.destroy()
            }
        }
    }
}
