/*
 * Keeps categories and their items in two SQLite tables at schema version 3. onCreate builds both
 * tables and seeds sample rows, and onUpgrade adds the columns that older versions lack. readAll,
 * readItems and readAllItems map rows back into entry objects. replaceAll wipes and rewrites both
 * tables. The private insert helpers turn each entry into column values and serve both seeding and
 * replaceAll.
 */
package cn.ralvoria.android

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class HereDatabase(context: Context) : SQLiteOpenHelper(context, "ralvoria.db", null, 3) {

    override fun onCreate(db: SQLiteDatabase) {
        // A NULL parent_id marks a top-level category, and common_flag stores the Boolean as 0 or
        // 1.
        db.execSQL(
            """CREATE TABLE category_entries (
                id INTEGER PRIMARY KEY,
                parent_id INTEGER,
                sort_order INTEGER NOT NULL,
                name TEXT NOT NULL,
                content TEXT NOT NULL DEFAULT '',
                remark TEXT NOT NULL DEFAULT '',
                common_flag INTEGER NOT NULL DEFAULT 0
            )"""
        )
        // category_id holds the owning category's id, but no constraint links it to
        // category_entries, so only the writing code keeps the two tables consistent.
        db.execSQL(
            """CREATE TABLE item_entries (
                id INTEGER PRIMARY KEY,
                category_id INTEGER NOT NULL,
                sort_order INTEGER NOT NULL,
                title TEXT NOT NULL,
                kind TEXT NOT NULL,
                source TEXT NOT NULL DEFAULT '',
                body TEXT NOT NULL DEFAULT ''
            )"""
        )
        // Seeding happens only when the database is first created, never on upgrade.
        seed(db)
    }

    /**
     * Each guarded step runs in order. A version 1 database gets both columns, a version 2
     * database gets only body, and existing rows take the '' default.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE item_entries ADD COLUMN source TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 3) db.execSQL("ALTER TABLE item_entries ADD COLUMN body TEXT NOT NULL DEFAULT ''")
    }

    /**
     * Ordering is by sort_order across all levels, so seeded data comes back as ids
     * 1,2,5,8,3,4,6,7, and callers must rebuild the tree from parentId.
     */
    fun readAll(): List<CategoryEntry> =
        readableDatabase.query(
            "category_entries",
            arrayOf("id", "parent_id", "sort_order", "name", "content", "remark", "common_flag"),
            null,
            null,
            null,
            null,
            "sort_order, id"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Cursor indices follow the projection order, and depth is not stored, so it
                    // keeps its default of 0.
                    add(
                        CategoryEntry(
                            id = cursor.getLong(0),
                            parentId = if (cursor.isNull(1)) null else cursor.getLong(1),
                            sortOrder = cursor.getInt(2),
                            name = cursor.getString(3),
                            content = cursor.getString(4),
                            remark = cursor.getString(5),
                            common = cursor.getInt(6) != 0
                        )
                    )
                }
            }
        }

    /**
     * Items are deleted before categories. A duplicate id makes insertOrThrow throw, which skips
     * setTransactionSuccessful, and endTransaction then rolls back to the old data.
     */
    fun replaceAll(entries: List<CategoryEntry>, items: List<ItemEntry>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("item_entries", null, null)
            writableDatabase.delete("category_entries", null, null)
            entries.forEach { writableDatabase.insert(it) }
            items.forEach { writableDatabase.insertItem(it) }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun readItems(categoryId: Long): List<ItemEntry> =
        readableDatabase.query("item_entries", arrayOf("id", "category_id", "sort_order", "title", "kind", "source", "body"), "category_id = ?", arrayOf(categoryId.toString()), null, null, "sort_order, id")
            .use { cursor -> buildList { while (cursor.moveToNext()) add(ItemEntry(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6))) } }

    /**
     * Sorting by category_id first keeps each category's items together.
     */
    fun readAllItems(): List<ItemEntry> =
        readableDatabase.query("item_entries", arrayOf("id", "category_id", "sort_order", "title", "kind", "source", "body"), null, null, null, null, "category_id, sort_order, id")
            .use { cursor -> buildList { while (cursor.moveToNext()) add(ItemEntry(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6))) } }

    /**
     * Seeded ids are fixed, and the items point at child categories 2, 3, 5 and 8.
     */
    private fun seed(db: SQLiteDatabase) {
        listOf(
            CategoryEntry(1, null, 1, "我的工作", "项目、资料与入口"),
            CategoryEntry(2, 1, 1, "当前项目", "记录目标、进度和下一步"),
            CategoryEntry(3, 1, 2, "资料入口", "文件夹、常用网站和说明"),
            CategoryEntry(4, null, 2, "东西放哪儿", "证件、钥匙和设备的位置"),
            CategoryEntry(5, 4, 1, "备用钥匙", "例如：玄关柜第二层"),
            CategoryEntry(6, 4, 2, "重要证件", "例如：书桌右侧抽屉"),
            CategoryEntry(7, null, 3, "日常记录", "今天需要记住的事"),
            CategoryEntry(8, 7, 1, "今日记录", "按右侧文本按钮开始记录")
        ).forEach { db.insert(it) }
        listOf(
            ItemEntry(1, 2, 1, "项目计划", "text"),
            ItemEntry(2, 3, 1, "常用资料", "file"),
            ItemEntry(3, 5, 1, "存放位置", "text"),
            ItemEntry(4, 8, 1, "今天的记录", "text")
        ).forEach { db.insertItem(it) }
    }

    /**
     * The explicit id keeps ids stable across replaceAll. insertOrThrow raises SQLException on a
     * constraint failure instead of returning -1.
     */
    private fun SQLiteDatabase.insert(entry: CategoryEntry) = insertOrThrow(
        "category_entries",
        null,
        ContentValues().apply {
            put("id", entry.id)
            // A null parent is written as SQL NULL, which readAll maps back to null.
            if (entry.parentId == null) putNull("parent_id") else put("parent_id", entry.parentId)
            put("sort_order", entry.sortOrder)
            put("name", entry.name)
            put("content", entry.content)
            put("remark", entry.remark)
            // readAll treats any nonzero value as true.
            put("common_flag", if (entry.common) 1 else 0)
        }
    )

    private fun SQLiteDatabase.insertItem(entry: ItemEntry) = insertOrThrow(
        "item_entries",
        null,
        ContentValues().apply {
            put("id", entry.id)
            put("category_id", entry.categoryId)
            put("sort_order", entry.sortOrder)
            put("title", entry.title)
            put("kind", entry.kind)
            put("source", entry.source)
            put("body", entry.body)
        }
    )
}
