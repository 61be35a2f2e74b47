package cn.draridex.jiyi

import androidx.annotation.StringRes

/** A current foreground app failure.  One owner may update the same card. */
data class RecorderFailure(
    val owner: String,
    val detail: String,
    val summary: String,
    val actionLabel: String = "",
    val action: (() -> Unit)? = null,
    @StringRes val titleRes: Int = R.string.dialog_notice,
    val onDismiss: (() -> Unit)? = null
)
