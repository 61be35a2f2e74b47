package cn.draridex.jiyi

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The HISTORY tab's library: search, filters, projects, trash and the calendar heatmap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screens = LibraryScreens(compose)

    @After fun close() = screens.close()
    private fun text(id: Int, vararg args: Any) = AppHarness.text(id, *args)

    @Test fun searchesFiltersMovesTrashesRestoresDeletesAndOpensTheHeatmap() = with(screens) {
        val model = startSignedIn()
        val now = System.currentTimeMillis()
        val earlier = now - 40L * 24 * 3600 * 1000
        val budget = addRecord(model, "预算会议", "预算讨论", "预算增加一成", RecordingCategory.MEETING, now)
        val physicsAudio = audioFile("physics")
        val physics = addRecord(model, "物理课", "牛顿定律", "讲解第二定律", RecordingCategory.CLASSROOM, earlier, audioPath = physicsAudio.path)
        addRecord(model, "客户电话", "客户回访", "回访客户需求", RecordingCategory.PHONE, earlier, project = "客户")
        tab(R.string.nav_history)
        waitFor("预算讨论")

        // Search finds the record by its summary.
        compose.onNode(hasSetTextAction()).performTextInput("第二定律")
        waitGone("预算讨论")
        assertTrue(shows("牛顿定律")); assertFalse(shows("客户回访"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitFor("预算讨论")

        // A category chip, then a project from the search field's menu.
        click(text(R.string.category_meeting))
        waitGone("牛顿定律")
        assertTrue(shows("预算讨论")); assertFalse(shows("客户回访"))
        click(text(R.string.filter_all))
        chooseProject(text(R.string.project_all), "客户")
        waitGone("预算讨论")
        assertTrue(shows("客户回访")); assertFalse(shows("牛顿定律"))
        chooseProject("客户", text(R.string.project_all))
        waitFor("预算讨论")

        // A new project, and the meeting moved into it.
        clickDescription(text(R.string.add_action))
        click(text(R.string.manage_projects))
        click(text(R.string.project_add))
        compose.onNode(hasSetTextAction()).performTextInput("项目甲")
        click(text(R.string.account_save))
        click("预算讨论")
        click(text(R.string.project_move_selected))
        assertEquals("项目甲", model.historyRepository.records.value.first { it.id == budget.id }.recipe.project)
        clickDescription(text(R.string.account_back))
        chooseProject(text(R.string.project_all), "项目甲")
        waitGone("客户回访")
        assertTrue(shows("预算讨论"))
        chooseProject("项目甲", text(R.string.project_all))
        waitFor("客户回访")

        // Trash the meeting and restore it from the trash.
        delete("预算讨论")
        assertEquals(listOf(budget.id), model.historyRepository.trash.value.map { it.id })
        openTrash()
        waitFor("预算讨论")
        click(text(R.string.trash_restore))
        compose.waitUntil(10_000) { model.historyRepository.trash.value.isEmpty() }
        assertTrue(model.historyRepository.records.value.any { it.id == budget.id })

        // Trash the lesson and delete it for good: its audio goes with it.
        tab(R.string.nav_history)
        delete("牛顿定律")
        openTrash()
        waitFor("牛顿定律")
        click(text(R.string.trash_delete_forever))
        click(text(R.string.trash_delete_forever))
        // The audio goes after the records, in the same background deletion.
        compose.waitUntil(10_000) { model.historyRepository.trash.value.isEmpty() && !physicsAudio.exists() }
        assertFalse(model.historyRepository.allRecords().any { it.id == physics.id })

        // Pulling the list down opens the calendar; today's cell limits the list to today.
        tab(R.string.nav_history)
        waitFor("预算讨论")
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(top + 5f, bottom - 5f, 400) }
        waitFor(text(R.string.history_heatmap_title))
        val locale = AppHarness.context.resources.configuration.locales[0]
        val day = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).withDecimalStyle(DecimalStyle.of(locale))
            .format(LocalDate.now())
        clickDescription("$day · ${text(R.string.chapters_count, 1)}")
        waitGone("客户回访")
        assertTrue(shows("预算讨论"))
    }

    /**
     * Deleting for good takes only what the user saw in the trash: audio another record still uses
     * stays, and a record restored and trashed again since is kept until it is asked for anew.
     */
    @Test fun deletingForGoodKeepsSharedAudioAndRecordsTrashedAgain() = with(screens) {
        val model = startSignedIn()
        val repository = model.historyRepository
        val shared = audioFile("shared")
        val own = audioFile("own")
        val now = System.currentTimeMillis()
        val first = addRecord(model, "上午", "上午会", "上午讨论", RecordingCategory.MEETING, now, audioPath = shared.path)
        addRecord(model, "下午", "下午会", "下午讨论", RecordingCategory.MEETING, now, audioPath = shared.path)
        val other = addRecord(model, "晚上", "晚上会", "晚上讨论", RecordingCategory.OTHER, now, audioPath = own.path)
        val queue = PendingRecordStore(AppHarness.context, repository.accountOwner)

        repository.remove(first.id)
        repository.remove(other.id)
        val seen = repository.trash.value.associate { it.id to it.deletedAt }
        repository.restore(other.id)
        Thread.sleep(2)
        repository.remove(other.id)
        assertEquals(1, TrashDeletion(seen, emptyMap()).delete(AppHarness.context, repository, queue))

        assertEquals(listOf(other.id), repository.trash.value.map { it.id })
        assertTrue(shared.exists())
        assertTrue(own.exists())
        val current = repository.trash.value.associate { it.id to it.deletedAt }
        assertEquals(1, TrashDeletion(current, emptyMap()).delete(AppHarness.context, repository, queue))
        assertFalse(own.exists())
        assertEquals(listOf("下午"), repository.records.value.map { it.name })
    }

    /** A new sort in the list settings reorders the rows already on screen at once. */
    // A phone-sized height: sorted by name, each row gets a letter header, and all three stay in view.
    @Config(qualifiers = "h891dp")
    @Test fun aSortChangeReordersTheRowsOnScreen() = with(screens) {
        val model = startSignedIn()
        val now = System.currentTimeMillis()
        // Newest first: 2号, 1号, 3号; by file name, descending (the kept direction): 3号, 2号, 1号.
        addRecord(model, "1号", "一号纪要", "一号", RecordingCategory.OTHER, now - 60_000)
        addRecord(model, "2号", "二号纪要", "二号", RecordingCategory.OTHER, now)
        addRecord(model, "3号", "三号纪要", "三号", RecordingCategory.OTHER, now - 120_000)
        tab(R.string.nav_history)
        waitFor("三号纪要")
        val shownOrder = { listOf("一号纪要", "二号纪要", "三号纪要").sortedBy { compose.onNode(hasText(it), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top } }
        assertEquals(listOf("二号纪要", "一号纪要", "三号纪要"), shownOrder())
        clickDescription(text(R.string.add_action))
        click(text(R.string.settings_title))
        click(text(R.string.history_sort_file_name))
        clickDescription(text(R.string.account_back))
        waitFor("三号纪要")
        assertEquals(listOf("三号纪要", "二号纪要", "一号纪要"), shownOrder())
    }

    private fun LibraryScreens.chooseProject(current: String, project: String) {
        clickDescription(text(R.string.add_action))
        click("${text(R.string.project_title)}: $current")
        click(project)
    }

    /** The card's more menu, its delete item, and the confirmation. */
    private fun LibraryScreens.delete(title: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
        compose.onNode(hasContentDescription(text(R.string.recording_more_actions)) and hasAnyAncestor(hasText(title)))
            .performClick()
        click(text(R.string.recording_delete))
        click(text(R.string.recording_delete))
        waitGone(title)
    }

    private fun LibraryScreens.openTrash() {
        tab(R.string.nav_settings)
        if (!shows(text(R.string.trash_hint))) clickScrolled(text(R.string.settings_row_trash))
    }
}
