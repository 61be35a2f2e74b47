/*
 * Saves edited terms text as the draft for the current terms project, in a snapshot map keyed by
 * project name.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class TermsDraftChangeAction(
    private val termsDrafts: SnapshotStateMap<String, String>,
    private val termsProject: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Edits that would push the draft past 256 KiB characters are ignored
        if (it.length <= 262144) {
            // The key is whichever terms project is current at call time. For example, a
            // 262,144-character text is stored, while a 262,145-character one leaves the previous
            // draft in place.
            termsDrafts[termsProject.value] = it
        }
    }
}
