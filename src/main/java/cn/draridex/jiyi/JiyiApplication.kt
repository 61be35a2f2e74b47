/*
 * Application entry point that sets up diagnostics and voiceprint models at startup and resyncs
 * the launcher alias on every configuration change.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.res.Configuration

class JiyiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Diagnostics.initialize(this)
        VoiceprintModels.prepare(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LauncherLanguage.sync(this)
    }
}
