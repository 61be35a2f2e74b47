/*
 * Builds the Compose screens for choosing a recording's summary template and project, editing
 * per-project term lists, moving records between projects and listing tasks. ProjectPicker is the
 * shared dropdown. RecipePicker combines it with a template radio list, and RecipeDialog wraps
 * RecipePicker around a local draft. NotebookToolsScreen switches between pages using a string
 * page state and writes choices through NotebookPreferences as they are made. Term text, whether
 * typed or imported, first goes through previewTerms, and term lists are saved only from the
 * preview dialog.
 */
package cn.draridex.jiyi

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Largest term file, in bytes, that the importer accepts. */
private const val MAX_TERMS_BYTES = 262144

/**
 * A null value shows the "all projects" label, a blank value shows the unassigned label, and any
 * other value shows the name itself, so null, "" and "Work" read as all, unassigned and Work.
 */
@Composable
fun ProjectPicker(value: String?, projects: List<String>, allowAll: Boolean = false, onSelect: (String?) -> Unit) {
    // Menu visibility is local, so every item closes the menu itself after reporting its choice.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        RecorderTextButton({ expanded = true }, Modifier.fillMaxWidth()) {
            val label = value?.ifBlank { stringResource(R.string.project_unassigned) } ?: stringResource(R.string.project_all)
            Text("${stringResource(R.string.project_title)}: $label")
        }
        RecorderDropdownMenu(expanded, { expanded = false }) {
            // null selects every project, an empty name selects records without a project
            if (allowAll) RecorderDropdownMenuItem({ Text(stringResource(R.string.project_all)) }, { onSelect(null); expanded = false })
            // The unassigned choice is always offered and reports an empty string, never null.
            RecorderDropdownMenuItem({ Text(stringResource(R.string.project_unassigned)) }, { onSelect(""); expanded = false })
            // Callers pass saved projects joined with the projects of history records, so names
            // can repeat or be blank; ["A", "", "A"] yields one "A" item.
            projects.filter(String::isNotBlank).distinct().forEach { project ->
                RecorderDropdownMenuItem({ Text(project) }, { onSelect(project); expanded = false })
            }
        }
    }
}

/**
 * Holds no state: each change is sent as a copied recipe through onChange, and the caller must
 * pass that copy back in for the selection to show.
 */
@Composable
fun RecipePicker(recipe: RecordingRecipe, projects: List<String>, onChange: (RecordingRecipe) -> Unit) {
    val context = LocalContext.current
    // Only the template id changes; the project and terms carry over.
    fun choose(template: SummaryTemplate) = onChange(recipe.copy(templateId = template.id))
    Text(stringResource(R.string.summary_template), style = MaterialTheme.typography.titleMedium)
    SummaryTemplate.entries.forEach { template ->
        val selected = recipe.templateId == template.id
        Surface(shape = MaterialTheme.shapes.medium, color = if (selected) recorderSoftOrange else recorderSurface) {
            Row(
                Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton) { choose(template) }.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // onClick is null because the selectable row handles the tap, giving one touch
                // target with the radio-button role.
                RadioButton(selected = selected, onClick = null)
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(stringResource(template.titleRes))
                    Text(stringResource(template.exampleRes), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // Picking a project also replaces the recipe's terms with that project's stored list; null is
    // mapped to "" even though this picker never offers the all choice.
    ProjectPicker(recipe.project, projects, onSelect = { project ->
        onChange(recipe.copy(project = project ?: "", terms = NotebookPreferences(context).terms(project ?: "")))
    })
    Text(stringResource(R.string.terms_count, recipe.terms.size), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
}

/**
 * The draft is taken from recipe once, on first composition, with no key, so later changes to the
 * recipe argument do not reach an open dialog; cancelling discards the draft.
 */
@Composable
fun RecipeDialog(recipe: RecordingRecipe, projects: List<String>, title: Int, hint: Int? = null, action: Int = R.string.account_save, onDismiss: () -> Unit, onSave: (RecordingRecipe) -> Unit) {
    var draft by remember { mutableStateOf(recipe) }
    RecorderAlertDialog(onDismiss, { RecorderTextButton({ onSave(draft) }) { Text(stringResource(action)) } }, { Text(stringResource(title)) }, {
        Column(Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            hint?.let { Text(stringResource(it)) }
            RecipePicker(draft, projects, { draft = it })
        }
    }, { RecorderTextButton(onDismiss) { Text(stringResource(R.string.cancel)) } })
}

/**
 * With manageProjects set, the tab row is hidden and the screen starts on, and stays on, the
 * projects page.
 */
@Composable
fun NotebookToolsScreen(model: RecorderViewModel, onBack: () -> Unit, manageProjects: Boolean = false, onOpenRecord: (String) -> Unit = {}) {
    val context = LocalContext.current; val prefs = remember(context) { NotebookPreferences(context) }; val history by model.history.collectAsState()
    var recipe by remember { mutableStateOf(prefs.recipe()) }; var projects by remember { mutableStateOf(prefs.projects()) }
    var autoProcess by remember { mutableStateOf(prefs.autoProcess()) }; var page by remember { mutableStateOf(if (manageProjects) "projects" else "recipe") }
    // bulk holds the ids of records checked on the projects page, and bulkProject is the target
    // they are moved to, which starts as the current recipe project.
    var bulk by remember { mutableStateOf(emptySet<String>()) }; var bulkProject by remember { mutableStateOf(recipe.project) }; var taskFilter by remember { mutableStateOf<String?>(null) }
    // The editor text is remembered per recipe.project, so switching projects reloads it from
    // preferences and drops unsaved edits; addProject set to null hides the add dialog and ""
    // opens it empty.
    var addProject by remember { mutableStateOf<String?>(null) }; var terms by remember(recipe.project) { mutableStateOf(prefs.terms(recipe.project).joinToString("\n")) }; var preview by remember { mutableStateOf<TermPreview?>(null) }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Any exception while reading, including the size check below, ends in the error
            // toast; if openInputStream returns null, nothing happens and no toast is shown.
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    // Read one byte past the limit so that oversized files are rejected
                    val buffer = ByteArray(MAX_TERMS_BYTES + 1)
                    var length = 0
                    // read may return fewer bytes than asked, so this loops until the buffer is
                    // full or the stream ends; a file of 262144 bytes passes, while a larger one
                    // fills all 262145 slots and fails the require.
                    while (length < buffer.size) {
                        val read = stream.read(buffer, length, buffer.size - length)
                        if (read < 0) break
                        length += read
                    }
                    require(length <= MAX_TERMS_BYTES)
                    // A leading byte-order mark is stripped; the import replaces the editor text
                    // and opens the preview without saving anything.
                    terms = String(buffer.copyOf(length), Charsets.UTF_8).removePrefix("\uFEFF")
                    preview = previewTerms(terms)
                }
            }.onFailure { TopToast.show(context.getString(R.string.terms_import_error)) }
        }
    }
    RecorderDetailPage(stringResource(if (manageProjects) R.string.project_manage else R.string.notebook_tools), onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // The tasks page has no tab and is reached only through the button on the recipe page.
            if (!manageProjects) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("recipe" to R.string.summary_template, "terms" to R.string.terms_title, "projects" to R.string.project_title).forEach { (id, label) ->
                    RecorderTextButton({ page = id }, Modifier.widthIn(min = 80.dp)) { Text(stringResource(label)) }
                }
            }
            when (page) {
                "recipe" -> {
                    RecorderActionButton(stringResource(R.string.example_open), model.addSampleRecording(context))
                    RecorderActionButton(stringResource(R.string.tasks_manage), { page = "tasks" })
                    Text(stringResource(R.string.recipe_default_hint), color = recorderMuted)
                    // Every change is saved to preferences at once, so the default recipe persists
                    // without a save button.
                    RecipePicker(recipe, projects + history.map { it.recipe.project }, { recipe = it; prefs.saveRecipe(it) })
                    RecorderActionButton(stringResource(R.string.project_add), { addProject = "" })
                    // The whole row toggles the setting and the Switch has no handler of its own;
                    // the preference is written before the state updates.
                    Row(Modifier.fillMaxWidth().toggleable(autoProcess, role = Role.Switch) { prefs.setAutoProcess(it); autoProcess = it }.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) { Text(stringResource(R.string.automatic_processing)); Text(stringResource(R.string.automatic_processing_hint), color = recorderMuted, style = MaterialTheme.typography.bodySmall) }
                        Switch(autoProcess, null)
                    }
                }
                "projects" -> {
                    RecorderActionButton(stringResource(R.string.project_add), { addProject = "" })
                    Text(stringResource(R.string.project_select_records)); ProjectPicker(bulkProject, projects + history.map { it.recipe.project }, onSelect = { bulkProject = it ?: "" })
                    // Moves every checked record to bulkProject, which may be "" for unassigned,
                    // then clears the checks; the button stays disabled while nothing is checked.
                    RecorderActionButton(stringResource(R.string.project_move_selected), { model.historyRepository.moveToProject(bulk, bulkProject); bulk = emptySet() }, enabled = bulk.isNotEmpty())
                    // Each row adds or removes its record id from bulk; the label falls back to
                    // the record name when the topic subtitle is blank.
                    history.forEach { record -> Row(Modifier.fillMaxWidth().toggleable(record.id in bulk, role = Role.Checkbox) { checked -> bulk = if (checked) bulk + record.id else bulk - record.id }.padding(10.dp)) { Checkbox(record.id in bulk, null); Text(record.topicSubtitle().ifBlank { record.name }, modifier = Modifier.weight(1f)) } }
                }
                "terms" -> {
                    // Changing project here saves the recipe with that project's terms, and
                    // because the editor state is keyed on the project, the editor reloads too.
                    ProjectPicker(recipe.project, projects + history.map { it.recipe.project }, onSelect = { recipe = recipe.copy(project = it ?: "", terms = prefs.terms(it ?: "")); prefs.saveRecipe(recipe) })
                    Text(stringResource(R.string.terms_hint), color = recorderMuted)
                    // Edits live only in this text until they are previewed and applied.
                    OutlinedTextField(terms, { terms = it }, modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp), label = { Text(stringResource(R.string.terms_editor)) })
                    RecorderActionButton(stringResource(R.string.terms_import), { importer.launch(arrayOf("text/*")) })
                    RecorderActionButton(stringResource(R.string.terms_preview), { preview = previewTerms(terms) })
                }
                "tasks" -> {
                    Text(stringResource(R.string.tasks_reminder_hint), color = recorderMuted)
                    // allowAll lets null show records from every project, while "" keeps only
                    // records without a project.
                    ProjectPicker(taskFilter, projects + history.map { it.recipe.project }, allowAll = true, onSelect = { taskFilter = it })
                    // Example recordings and records with neither tasks nor action items are left
                    // out.
                    history.filter { !it.isExample && (taskFilter == null || it.recipe.project == taskFilter) && (it.result.tasks.isNotEmpty() || it.result.actionItems.isNotEmpty()) }.forEach { record ->
                        Text(record.topicSubtitle().ifBlank { record.name }, Modifier.clickable { onOpenRecord(record.id) }, style = MaterialTheme.typography.titleMedium)
                        NotebookTaskList(record, model)
                    }
                }
            }
        }
    }
    addProject?.let { name ->
        RecorderAlertDialog({ addProject = null }, {
            // Saving adds the name, refreshes the project list, makes the name both the bulk
            // target and the recipe project, and persists the recipe.
            RecorderTextButton({ prefs.addProject(name); projects = prefs.projects(); bulkProject = name; recipe = recipe.copy(project = name); prefs.saveRecipe(recipe); addProject = null }) { Text(stringResource(R.string.account_save)) }
        }, { Text(stringResource(R.string.project_add)) }, {
            OutlinedTextField(name, { addProject = it }, label = { Text(stringResource(R.string.project_name)) })
        }, { RecorderTextButton({ addProject = null }) { Text(stringResource(R.string.cancel)) } })
    }
    preview?.let { value ->
        RecorderAlertDialog({ preview = null }, {
            // Apply is disabled while overflow is above zero; only the valid terms are saved, then
            // the recipe and editor reload from preferences so both show the stored list.
            RecorderTextButton({ prefs.saveTerms(recipe.project, value.valid); recipe = prefs.recipe(); terms = prefs.terms(recipe.project).joinToString("\n"); preview = null }, enabled = value.overflow == 0) { Text(stringResource(R.string.terms_apply)) }
        }, { Text(stringResource(R.string.terms_preview)) }, {
            Column(Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The counts appear in the order valid, invalid, duplicates, overflow; invalid
                // words are listed below but never saved.
                Text(stringResource(R.string.terms_preview_counts, value.valid.size, value.invalid.size, value.duplicates, value.overflow))
                Text(stringResource(R.string.terms_replace_hint))
                Text(value.valid.joinToString("\n"))
                if (value.invalid.isNotEmpty()) Text(stringResource(R.string.terms_invalid_words, value.invalid.joinToString(" · ")))
            }
        }, { RecorderTextButton({ preview = null }) { Text(stringResource(R.string.cancel)) } })
    }
}
