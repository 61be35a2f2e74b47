/*
 * Keeps a process-wide ViewModelStore so that a single RecordingCardModel is shared across
 * callers, and remembers the last instance handed out.
 */
package cn.draridex.jiyi

import android.app.Application

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal object RecordingCardSession : ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
    private var active: RecordingCardModel? = null

    // Returns the shared model and remembers it as the active one.
    fun get(app: Application): RecordingCardModel = ViewModelProvider(
        this,
        ViewModelProvider.AndroidViewModelFactory.getInstance(app),
    )[RecordingCardModel::class.java].also { active = it }

    /**
     * Compares by identity with the model most recently returned by get.
     */
    fun owns(model: RecordingCardModel) = active === model
}
