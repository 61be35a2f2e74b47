/*
 * Keeps a recording recipe, a project list and per-project glossaries as JSON strings in one
 * SharedPreferences file whose name comes from AccountSession.scopedName. Every write commits
 * synchronously and goes through check, so a failed write throws. The saved recipe mirrors the
 * glossary of its current project, so saveTerms, replaceProject and restore rewrite the recipe's
 * terms along with the glossaries. Only newly added names or terms are passed to
 * SavedContentReview.require before anything is saved.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** A compact local JSON store for the recording recipe, projects and their glossaries.*/
internal class NotebookPreferences(private val context: Context) {
    private val prefs = context.getSharedPreferences(
        AccountSession.scopedName(context, "notebook-workflow"),
        Context.MODE_PRIVATE,
    )

    /**
     * If the stored text does not parse, fromJson gets null instead of an exception.
     */
    fun recipe(): RecordingRecipe = RecordingRecipe.fromJson(runCatching {
        JSONObject(prefs.getString("recipe", "{}")!!)
    }.getOrNull())

    fun saveRecipe(value: RecordingRecipe) {
        val current = recipe()
        // Only terms missing from the saved recipe go to review. For example, current [a, b] and
        // new [b, c] passes just [c].
        SavedContentReview.require(context, value.terms - current.terms.toSet())
        if (value.project != current.project) SavedContentReview.require(context, value.project)
        check(prefs.edit().putString("recipe", value.toJson().toString()).commit())
    }

    fun autoProcess(): Boolean = prefs.getBoolean("automatic", false)

    fun setAutoProcess(value: Boolean) {
        check(prefs.edit().putBoolean("automatic", value).commit())
    }

    fun projects(): List<String> = JSONArray(prefs.getString("projects", "[]")).toStringList()

    fun addProject(value: String): Boolean {
        val cleaned = value.trim()
        // A name that fails validProjectName returns false and nothing is written.
        if (!validProjectName(cleaned)) return false
        SavedContentReview.require(context, cleaned)
        // Because distinct keeps the first occurrence, adding a name that is already present
        // leaves the order unchanged and still returns true.
        check(prefs.edit().putString("projects", JSONArray((projects() + cleaned).distinct()).toString()).commit())
        return true
    }

    internal fun replaceProject(project: String, replacement: String) {
        // An empty replacement deletes the project, which drops its glossary and removes it from
        // the list.
        require(project.isNotBlank() && (replacement.isEmpty() || validProjectName(replacement)))
        SavedContentReview.require(context, replacement)
        val boards = JSONObject(prefs.getString("glossaries", "{}")!!)
        val terms = boards.remove(project)
        // The glossary moves only when the replacement is non-blank and the old project had terms.
        if (replacement.isNotBlank() && terms != null) boards.put(replacement, JSONArray((boards.optJSONArray(replacement).toStringList() + (terms as? JSONArray).toStringList()).distinct()))
        val nextProjects = (projects().filter { it != project } + listOf(replacement).filter(String::isNotBlank)).distinct()
        val edit = prefs.edit().putString("projects", JSONArray(nextProjects).toString())
            .putString("glossaries", boards.toString())
        val currentRecipe = recipe()
        // A recipe pointing at the old project follows the replacement and rereads its terms from
        // the updated glossaries.
        if (currentRecipe.project == project) edit.putString("recipe", currentRecipe.copy(
            project = replacement,
            terms = boards.optJSONArray(replacement).toStringList(),
        ).toJson().toString())
        // Projects, glossaries and recipe are committed together in one edit.
        check(edit.commit())
    }

    /**
     * Any parse failure yields an empty list.
     */
    fun terms(project: String): List<String> = runCatching {
        JSONObject(prefs.getString("glossaries", "{}")!!).optJSONArray(project).toStringList()
    }.getOrDefault(emptyList())

    fun saveTerms(project: String, values: List<String>) {
        // The list may hold at most 100 terms and each must pass validTerm, otherwise it throws
        // before anything is written.
        require(values.size <= 100 && values.all(::validTerm))
        val current = terms(project).toSet()
        SavedContentReview.require(context, values - current)
        val boards = JSONObject(prefs.getString("glossaries", "{}")!!)
        boards.put(project, JSONArray(values))
        val currentRecipe = recipe()
        val edit = prefs.edit().putString("glossaries", boards.toString())
        if (currentRecipe.project == project) {
            edit.putString("recipe", currentRecipe.copy(terms = values).toJson().toString())
        }
        check(edit.commit())
    }

    fun forProject(project: String): RecordingRecipe =
        recipe().copy(project = project, terms = terms(project))

    fun export(): JSONObject = JSONObject()
        .put("recipe", recipe().toJson())
        .put("projects", JSONArray(projects()))
        .put("glossaries", JSONObject(prefs.getString("glossaries", "{}")!!))

    fun restore(json: JSONObject) {
        val importedProjects = json.optJSONArray("projects").toStringList()
        // Names are measured in code points, so a surrogate pair counts as one character toward
        // the 80 limit.
        require(importedProjects.all { it.isNotBlank() && it.codePointCount(0, it.length) <= 80 })
        SavedContentReview.require(context, importedProjects - projects().toSet())
        val boards = JSONObject(prefs.getString("glossaries", "{}")!!)
        json.optJSONObject("glossaries")?.let { imported ->
            val keys = imported.keys()
            while (keys.hasNext()) {
                val project = keys.next()
                // Existing terms come first, then imported ones, without duplicates: [a, b] plus
                // [b, c] gives [a, b, c]. The limit of 100 applies to the merged list.
                val merged = (terms(project) + imported.optJSONArray(project).toStringList()).distinct()
                require(merged.size <= 100 && merged.all(::validTerm))
                SavedContentReview.require(context, merged - terms(project).toSet())
                boards.put(project, JSONArray(merged))
            }
        }
        // This is read before the commit, while it still reflects whether a recipe was ever saved.
        val firstRestore = !prefs.contains("recipe")
        val edit = prefs.edit().putString(
            "projects",
            JSONArray((projects() + importedProjects).distinct()).toString(),
        ).putString("glossaries", boards.toString())
        check(edit.commit())
        // On a first restore the imported recipe is adopted with its terms taken from the merged
        // glossary. Otherwise the current recipe is kept and only its terms are refreshed from the
        // merged glossary.
        if (firstRestore) RecordingRecipe.fromJson(json.optJSONObject("recipe")).let { saveRecipe(it.copy(terms = terms(it.project))) }
        else saveRecipe(recipe().copy(terms = terms(recipe().project)))
    }
}

/**
 * A project name is 1 to 80 code points, the same limit restore applies to imported names, with
 * no spaces at either end and no line breaks or other control characters.
 */
internal fun validProjectName(name: String): Boolean =
    name.isNotBlank() && name == name.trim() &&
        name.codePointCount(0, name.length) <= 80 && name.none { it.isISOControl() }
