/*
 * Moves the selected records into the project named by the destination state, using the record IDs
 * given at construction. A failed move is reported through RecorderFeedback and leaves the
 * selection untouched, so the same records can be tried again.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MoveToProjectAction(
    private val model: RecorderViewModel,
    private val availableSelection: Set<String>,
    private val destination: MutableState<String>,
    private val context: Context,
    private val selectedRecords: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Any Throwable from moveToProject is caught here; when it has no localized message, an
        // empty string is passed as the failure detail.
        runCatching {
            model.historyRepository.moveToProject(availableSelection, this.destination.value)
        }.onSuccess {
            // The selection is cleared before the toast is shown, and only after the repository
            // call has returned.
            this.selectedRecords.value = emptySet()
            TopToast.show(context.getString(R.string.account_saved))
        }.onFailure { e ->
            RecorderFeedback.show(
                RecorderFailure(
                    "project-move",
                    e.localizedMessage ?: "",
                    context.getString(R.string.audit_project_update_failed),
                ),
            )
        }
    }
}
