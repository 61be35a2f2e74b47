/*
 * Validates the project-name input, then either renames an existing project or creates a new one.
 * Local checks run at once and put a string resource id in projectInputError. The remote review
 * and the change itself run in a coroutine on scope. reviewingProject stays true from launch until
 * that coroutine ends, and the input is dismissed only after a successful change.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CreateProjectClick(
    private val projectNames: List<String>,
    private val scope: CoroutineScope,
    private val newProject: MutableState<String?>,
    private val renamingProject: MutableState<String?>,
    private val projectInputError: MutableIntState,
    private val reviewingProject: MutableState<Boolean>,
    private val context: Context,
    private val model: RecorderViewModel,
    private val prefs: NotebookPreferences,
    private val termsDrafts: SnapshotStateMap<String, String>,
    private val onProjectChanged: (String, String) -> Unit,
    private val projects: MutableState<List<String>>,
    private val recipe: MutableState<RecordingRecipe>,
    private val destination: MutableState<String>,
    private val taskProject: MutableState<String?>,
    private val termsProject: MutableState<String?>,
    private val termsRevision: MutableIntState,
    private val page: MutableState<String>,
) : () -> Unit {
    override fun invoke() { submit() }

    fun submit() {
        // A null draft becomes empty and whitespace is trimmed before every check, so "  a " is
        // validated and stored as "a".
        val name = newProject.value.orEmpty().trim()
        // Read before the coroutine starts, so the branch taken matches the input's mode at click
        // time.
        val sourceProject = renamingProject.value
        if (!validProjectName(name)) {
            projectInputError.intValue = R.string.project_invalid
            return
        }
        // Exact, case-sensitive match against the names passed in; returns before any coroutine
        // starts.
        if (projectNames.contains(name)) {
            projectInputError.intValue = R.string.audit_project_name_conflict
            return
        }
        reviewingProject.value = true
        scope.launch {
            try {
                val remoteError = SavedContentReview.reviewRemote(context, "project_name", name)
                // A non-zero result is a string resource id shown as the input error; zero means
                // the name passed.
                if (remoteError != 0) {
                    projectInputError.intValue = remoteError
                    return@launch
                }
                // If changeProject returns false, the input stays open for another try.
                if (sourceProject != null) {
                    // Renaming an existing project
                    if (changeProject(
                            model, prefs, termsDrafts, onProjectChanged, context, projects,
                            recipe, destination, taskProject, termsProject, termsRevision, sourceProject, name,
                        )
                    ) {
                        reviewingProject.value = false
                        dismissProjectInput(reviewingProject, newProject, renamingProject, projectInputError)
                    }
                } else {
                    runCatching {
                        // check turns a false result from addProject into an
                        // IllegalStateException, which lands in onFailure.
                        check(prefs.addProject(name))
                        projects.value = prefs.projects()
                        // On the projects page the new project becomes the destination; elsewhere
                        // its recipe is loaded and saved as the current one.
                        if (page.value == "projects") destination.value = name else {
                            recipe.value = prefs.forProject(name)
                            prefs.saveRecipe(recipe.value)
                        }
                    }.onSuccess {
                        reviewingProject.value = false
                        dismissProjectInput(reviewingProject, newProject, renamingProject, projectInputError)
                        TopToast.show(context.getString(R.string.account_saved))
                    }.onFailure {
                        val detail = it.localizedMessage.orEmpty()
                        RecorderFeedback.show(
                            RecorderFailure(
                                "project-create",
                                detail,
                                context.getString(R.string.audit_project_update_failed),
                            ),
                        )
                    }
                }
            } finally {
                // Runs on every exit, including the early return after a failed review and any
                // exception, so the busy flag is always cleared.
                reviewingProject.value = false
            }
        }
    }
}

/**
 * Renames sourceProject to name in every store through the view model, then brings the screen's
 * states along: the project list and recipe are reread, and the move destination, task filter,
 * terms project and terms draft that pointed at the old name follow it. Returns false, after
 * reporting the failure, when the rename throws.
 */
private fun changeProject(
    model: RecorderViewModel,
    prefs: NotebookPreferences,
    termsDrafts: SnapshotStateMap<String, String>,
    onProjectChanged: (String, String) -> Unit,
    context: Context,
    projects: MutableState<List<String>>,
    recipe: MutableState<RecordingRecipe>,
    destination: MutableState<String>,
    taskProject: MutableState<String?>,
    termsProject: MutableState<String?>,
    termsRevision: MutableIntState,
    sourceProject: String,
    name: String,
): Boolean = runCatching {
    model.replaceNotebookProject(sourceProject, name)
}.onSuccess {
    projects.value = prefs.projects()
    recipe.value = prefs.recipe()
    if (destination.value == sourceProject) destination.value = name
    if (taskProject.value == sourceProject) taskProject.value = name
    if (termsProject.value == sourceProject) termsProject.value = name
    termsDrafts.remove(sourceProject)?.let { termsDrafts[name] = it }
    termsRevision.intValue++
    onProjectChanged(sourceProject, name)
    TopToast.show(context.getString(R.string.account_saved))
}.onFailure {
    RecorderFeedback.show(
        RecorderFailure(
            "project-rename",
            it.localizedMessage.orEmpty(),
            context.getString(R.string.audit_project_update_failed),
        ),
    )
}.isSuccess

/** Closes the project name input: no draft, no project being renamed, no error, not reviewing. */
private fun dismissProjectInput(
    reviewingProject: MutableState<Boolean>,
    newProject: MutableState<String?>,
    renamingProject: MutableState<String?>,
    projectInputError: MutableIntState,
) {
    reviewingProject.value = false
    newProject.value = null
    renamingProject.value = null
    projectInputError.intValue = 0
}
