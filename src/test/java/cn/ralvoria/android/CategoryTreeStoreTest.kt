/*
 * Calls CategoryTreeStore directly on its seeded tree and checks ids, depths and sort orders. The
 * seed as the tests use it has roots 1, 4 and 7, children 2 and 3 under 1 and 5 and 6 under 4, and
 * entries up to id 8. Unsaved additions get negative ids.
 */
package cn.ralvoria.android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CategoryTreeStoreTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh store built from the
     * application context.
     */
    private val store = CategoryTreeStore(ApplicationProvider.getApplicationContext())
    private fun visible() = store.getVisibleEntries().map { it.id }

    // The store's state writes wake Compose's snapshot manager on the main looper; letting it run
    // keeps it alive for the Compose tests that share this sandbox.
    @After fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The branch under 2 gets id -1, and the item added to it gets item id -1. Deleting 1 then
     * removes categories 1, 2, 3 and -1 along with items 1, 2 and -1, while item 3 stays.
     */
    @Test fun deleteTakesTheWholeSubtreeWithItsItems() {
        store.select(2); store.addBranch()
        store.select(-1); store.addItem("text")
        store.select(1); store.deleteSelection()
        assertEquals(listOf(4L, 5L, 6L, 7L, 8L), store.entries.map { it.id })
        assertEquals(listOf(null, null, null), listOf(-1L, 1L, 2L).map { store.itemById(it) })
        assertEquals("存放位置", store.itemById(3)?.title)
    }

    /**
     * Moving the first entry up leaves the order as it is. Moving it down swaps 1 and 4. Moving
     * the last entry, 7, down also changes nothing.
     */
    @Test fun moveSwapsWithTheNeighbourAndStopsAtTheEnds() {
        store.select(1); store.moveSelection(-1)
        assertEquals(listOf(1L, 4L, 7L), visible())
        store.moveSelection(1)
        assertEquals(listOf(4L, 1L, 7L), visible())
        store.select(7); store.moveSelection(1)
        assertEquals(listOf(4L, 1L, 7L), visible())
    }

    /**
     * After save the ids -1 and -2 are in use, so the next entry gets -3. Items on category 2
     * follow the same rule and get sort orders 2 and 3 after the existing item.
     */
    @Test fun temporaryIdsGoBelowTheSmallestIdInUse() {
        store.addAtCurrentLevel(); store.addAtCurrentLevel()
        assertEquals(listOf(1L, 4L, 7L, -1L, -2L), visible())
        store.save(); store.addAtCurrentLevel()
        assertEquals(-3L, store.selectedId.value)
        store.select(2); store.addItem("text"); store.addItem("text")
        assertEquals(listOf(1L, -1L, -2L), store.itemEntries.map { it.id })
        assertEquals(listOf(1, 2, 3), store.itemEntries.map { it.sortOrder })
    }

    /**
     * locate(5) shows 5's level with its parent 4 first. save returns to the root but keeps 5
     * selected. cancel clears the selection and brings back the saved name.
     */
    @Test fun saveReloadsAtTheRootKeepingTheSelectionAndCancelDropsBoth() {
        store.locate(5)
        assertEquals(listOf(4L, 5L, 6L), visible())
        store.editName(5, "备用钥匙二")
        store.save()
        assertEquals(listOf(1L, 4L, 7L), visible())
        assertEquals(5L, store.selectedId.value)
        store.editName(5, "未保存")
        store.cancel()
        assertNull(store.selectedId.value)
        assertEquals("备用钥匙二", store.entries.single { it.id == 5L }.name)
    }

    /**
     * Entering 2 does nothing while it has no children. Once branch -1 exists under it, entering 1
     * and then 2 lists 2 and -1 at depths 1 and 2, and each leaveBranch goes up one level.
     */
    @Test fun branchesAreEnteredOnlyWithChildrenAndLeftOneLevelUp() {
        store.enterBranch(2)
        assertEquals(listOf(1L, 4L, 7L), visible())
        store.select(2); store.addBranch()
        store.enterBranch(1); store.enterBranch(2)
        assertEquals(listOf(2L, -1L), visible())
        assertEquals(listOf(1, 2), store.getVisibleEntries().map { it.depth })
        store.leaveBranch()
        assertEquals(listOf(1L, 2L, 3L), visible())
        store.leaveBranch()
        assertEquals(listOf(1L, 4L, 7L), visible())
    }

    /**
     * Reselecting 2 moves it to the front without a repeat. After 25 additions only 20 ids are
     * kept, newest first, which shows that every addition is selected and recorded.
     */
    @Test fun recentListsNewestFirstWithoutRepeatsUpToTwenty() {
        store.select(2); store.select(5); store.select(2)
        assertEquals(listOf(2L, 5L), store.getRecentEntries().map { it.id })
        repeat(25) { store.addAtCurrentLevel() }
        assertEquals(20, store.recentIds.size)
        assertEquals(-25L, store.recentIds.first())
    }
}
