/*
 * Builds databases in older shapes by hand and checks that HereDatabase opens them and keeps their
 * rows. It also checks that a failing replaceAll leaves the stored tree and items as they were.
 * Each test opens HereDatabase with use, so it is closed at the end.
 */
package cn.ralvoria.android

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HereDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun upgradesVersion1And2DatabasesKeepingTheirRows() {
        for (version in 1..2) {
            // Deleting the file first makes each pass start from an empty file that holds only the
            // hand-built tables.
            context.deleteDatabase("ralvoria.db")
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ralvoria.db"), null).use { db ->
                db.execSQL("CREATE TABLE category_entries (id INTEGER PRIMARY KEY, parent_id INTEGER, sort_order INTEGER NOT NULL, name TEXT NOT NULL, content TEXT NOT NULL DEFAULT '', remark TEXT NOT NULL DEFAULT '', common_flag INTEGER NOT NULL DEFAULT 0)")
                // Version 1 has no source column and version 2 has one, so both upgrade paths are
                // covered.
                db.execSQL("CREATE TABLE item_entries (id INTEGER PRIMARY KEY, category_id INTEGER NOT NULL, sort_order INTEGER NOT NULL, title TEXT NOT NULL, kind TEXT NOT NULL" + (if (version == 2) ", source TEXT NOT NULL DEFAULT '')" else ")"))
                db.execSQL("INSERT INTO category_entries (id, parent_id, sort_order, name) VALUES (?, NULL, ?, ?)", arrayOf(9, 1, "旧分类"))
                db.execSQL("INSERT INTO item_entries (id, category_id, sort_order, title, kind) VALUES (?, ?, ?, ?, ?)", arrayOf(7, 9, 1, "旧事项", "text"))
                // Sets SQLite's user_version, so HereDatabase finds a version 1 or 2 file.
                db.version = version
            }
            HereDatabase(context).use { database ->
                assertEquals(listOf(CategoryEntry(9, null, 1, "旧分类", "")), database.readAll())
                assertEquals(listOf(ItemEntry(7, 9, 1, "旧事项", "text", "", "")), database.readAllItems())
            }
        }
    }

    /**
     * The duplicate primary key 1 makes the second insert fail. Both tables must then match what
     * was there before, including all four items.
     */
    @Test fun replaceAllRollsBackWhenAnInsertFails() {
        HereDatabase(context).use { database ->
            val before = database.readAll()
            val twin = CategoryEntry(1, null, 1, "重复", "")
            assertThrows(Exception::class.java) { database.replaceAll(listOf(twin, twin), emptyList()) }
            assertEquals(before, database.readAll())
            assertEquals(4, database.readAllItems().size)
        }
    }
}
