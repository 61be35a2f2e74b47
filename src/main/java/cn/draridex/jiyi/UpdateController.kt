/*
 * Checks a remote release manifest, downloads the package it names and hands the package to the
 * system installer, publishing every step through one StateFlow of AppUpdateState. check fetches
 * and parses the manifest on the IO dispatcher and stores the raw JSON in SharedPreferences, so
 * init can restore the last known release on the next launch. download fetches the file for the
 * current release and records its path, and install opens that path. If the app may not install
 * packages, install first opens the unknown-sources settings screen, and resumeInstallation
 * re-arms it afterwards. The checking and downloading flags keep these coroutines from
 * overlapping.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class UpdateController(application: Application) : AndroidViewModel(application) {
    /**
     * Every method replaces the whole value with copy, so each writer must carry over the fields
     * it does not change.
     */
    private val mutable = MutableStateFlow(AppUpdateState())
    val state = mutable.asStateFlow()

    /**
     * Holds the elapsedRealtime value of the last check start, in memory only; zero means no check
     * has run in this instance, so the first automatic check always proceeds.
     */
    private var lastCheck = 0L
    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    init {
        AndroidClientVersion.restore(application)
        val shownDay = preferences.getString(KEY_SHOWN_DAY, "").orEmpty()
        // A blank, missing or unparseable cached manifest becomes null instead of failing
        // construction, so a corrupt preference value only hides the cached release.
        val savedRelease =
            preferences.getString(KEY_RELEASE, "")
                ?.takeIf(String::isNotBlank)
                ?.let { runCatching { parse(it) }.getOrNull() }
        mutable.value = mutable.value.copy(
            release = savedRelease,
            lastShownDay = shownDay,
        )
    }

    fun check(manual: Boolean = false, refresh: Boolean = false) {
        if (mutable.value.checking || mutable.value.downloading) return
        val application = getApplication<Application>()
        val now = SystemClock.elapsedRealtime()
        // Automatic checks are throttled to one per minute: with lastCheck at 100000 and now at
        // 150000, the gap of 50000 is under 60000, so the call returns; manual or refresh calls
        // skip the limit.
        if (!manual && !refresh && lastCheck != 0L && now - lastCheck < 60_000) return
        // Recorded before the request, so a failed check also starts the one-minute window.
        lastCheck = now
        mutable.value = mutable.value.copy(checking = true, message = "", failureDetail = "")
        viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 10_000
                        connection.readTimeout = 15_000
                        // Redirects are not followed, so any 3xx answer fails the status check
                        // below.
                        connection.instanceFollowRedirects = false
                        connection.useCaches = false
                        connection.setRequestProperty("Cache-Control", "no-cache")
                        AndroidClientVersion.identify(connection)
                        check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
                        // The manifest is capped at 64 KiB.
                        val bytes = connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The size is checked before each write, so the buffer never grows
                                // past the cap; require throws IllegalArgumentException, which is
                                // reported like any other failed check.
                                require(output.size() + read <= 65_536)
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                        require(bytes.size <= 65_536)
                        String(bytes, Charsets.UTF_8)
                    } finally {
                        // Runs in finally, so the connection is closed even when the status check
                        // or the size cap throws.
                        connection.disconnect()
                    }
                }
                val release = parse(json)
                // commit writes synchronously and returns false on failure; check turns that into
                // an exception, so the state never shows a release that was not saved.
                check(preferences.edit().putString(KEY_RELEASE, json).commit()) { "Check failed." }
                // A finished download path is kept only when the new release equals the previous
                // one, so install never opens a file fetched for a different release.
                val keepDownload = mutable.value.release == release
                mutable.value = mutable.value.copy(
                    release = release,
                    readyPath = mutable.value.readyPath.takeIf { keepDownload }.orEmpty(),
                    manual = manual,
                    message = if (manual && !release.available(94)) {
                        AppLanguage.wrap(application)
                            .getString(R.string.update_latest)
                    } else {
                        ""
                    },
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the coroutine stops it instead of being reported as
                // a failed check.
                throw error
            } catch (error: Exception) {
                // Automatic checks fail silently and keep the cached release; only manual checks
                // surface the message and detail.
                if (manual) {
                    val detail = error.localizedMessage ?: error.javaClass.simpleName
                    mutable.value = mutable.value.copy(
                        message = AppLanguage.wrap(application)
                            .getString(R.string.update_check_failed),
                        failureDetail = detail,
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so checking can never stay set.
                mutable.value = mutable.value.copy(checking = false)
            }
        }
    }

    fun download() {
        val release = mutable.value.release ?: return
        if (mutable.value.downloading) return
        val context = getApplication<Application>()
        // readyPath is cleared at the start, so a failed or cancelled download leaves nothing
        // installable.
        mutable.value =
            mutable.value.copy(downloading = true, progress = 0, readyPath = "", message = "", failureDetail = "")
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // update applies each progress value atomically, because the callback runs on
                    // the IO dispatcher while other methods write the same flow.
                    ApkUpdate.download(context, release) { progress ->
                        mutable.update { it.copy(progress = progress) }
                    }
                }
                mutable.value = mutable.value.copy(
                    readyPath = file.absolutePath,
                    pendingInstall = true,
                    message = AppLanguage.wrap(context)
                        .getString(R.string.update_download_done),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val detail = error.localizedMessage ?: error.javaClass.simpleName
                mutable.value = mutable.value.copy(
                    message = AppLanguage.wrap(context)
                        .getString(R.string.update_download_failed),
                    failureDetail = detail,
                )
            } finally {
                mutable.value = mutable.value.copy(downloading = false)
            }
        }
    }

    fun requestInstallation() {
        mutable.value = mutable.value.copy(pendingInstall = true)
    }

    fun install(context: Context) {
        if (mutable.value.readyPath.isBlank()) return
        // The install request is consumed at once, so a later state emission does not trigger a
        // second install.
        mutable.value = mutable.value.copy(pendingInstall = false, failureDetail = "")
        try {
            // Without permission, install only marks waitingPermission and opens the settings
            // screen; resumeInstallation re-arms the install when the user comes back with
            // permission granted.
            if (!context.packageManager.canRequestPackageInstalls()) {
                mutable.value = mutable.value.copy(
                    waitingPermission = true,
                    message = context.getString(R.string.update_permission_hint),
                )
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    )
                )
                return
            }
            val file = File(mutable.value.readyPath)
            // The authority must match a FileProvider declared as the package name plus ".files";
            // getUriForFile throws for files outside its configured paths, which the catch below
            // reports.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                file,
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI, and NEW_TASK is
                    // needed when the context is not an Activity.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            mutable.value = mutable.value.copy(
                waitingPermission = false,
                message = context.getString(R.string.update_confirm_install),
            )
        } catch (error: Exception) {
            mutable.value = mutable.value.copy(
                message = context.getString(R.string.update_install_failed),
                failureDetail = error.localizedMessage ?: error.javaClass.simpleName,
            )
        }
    }

    fun resumeInstallation() {
        val context = getApplication<Application>()
        // Does nothing unless an install is waiting on permission, so calling it on every return
        // to the app is harmless.
        if (
            mutable.value.waitingPermission &&
            context.packageManager.canRequestPackageInstalls()
        ) {
            mutable.value = mutable.value.copy(pendingInstall = true, waitingPermission = false)
        }
    }

    fun markShown() {
        // The date is stored as an ISO yyyy-MM-dd string. The write uses apply rather than commit,
        // so it does not block the caller.
        val shownDay = LocalDate.now().toString()
        preferences.edit(commit = false) {
            putString(KEY_SHOWN_DAY, shownDay)
        }
        mutable.value = mutable.value.copy(lastShownDay = shownDay)
    }

    fun dismiss() {
        mutable.value = mutable.value.copy(manual = false)
    }

    fun clearMessage() {
        mutable.value = mutable.value.copy(message = "", failureDetail = "")
    }

    companion object {
        private const val PREFERENCES = "app-update-v1"
        private const val KEY_SHOWN_DAY = "shownDay"
        private const val KEY_RELEASE = "release"

        /**
         * A getter rather than a stored value, so every check reads the URL from AppRegionConfig
         * at call time.
         */
        val ENDPOINT: String
            get() = AppRegionConfig.releaseManifestUrl

        fun parse(raw: String): AppRelease =
            JSONObject(raw).run {
                // A missing releaseNotesI18n object yields an empty map, and keys for which
                // localizedReleaseNoteEntry returns null are dropped.
                val localized = optJSONObject("releaseNotesI18n")
                    ?.let { source ->
                        source.keys().asSequence()
                            .mapNotNull { key ->
                                localizedReleaseNoteEntry(key) { source.getString(key) }
                            }
                            .toMap()
                    }
                    .orEmpty()
                // getString and getInt throw JSONException when version, versionCode,
                // minSupportedVersionCode or url is missing, while the opt fields fall back to an
                // empty string or 0.
                AppRelease(
                    version = getString("version"),
                    versionCode = getInt("versionCode"),
                    minimumCode = getInt("minSupportedVersionCode"),
                    url = getString("url"),
                    notes = optString("releaseNotes"),
                    sha256 = optString("sha256"),
                    sizeBytes = optLong("sizeBytes"),
                    notesByLanguage = localized,
                ).validate()
            }
    }
}

/**
 * Normalises a manifest language key the way AppRelease.notes normalises a requested language, so
 * " zh_CN" is stored as "zh-cn". A blank key gives null and its value is never read.
 */
private fun localizedReleaseNoteEntry(key: String, value: () -> String): Pair<String, String>? {
    val language = key.trim().replace('_', '-').lowercase(java.util.Locale.ROOT)
    if (language.isEmpty()) return null
    return language to value()
}
