/*
 * Exposes the category tree store's save call as a no-argument function object.
 */
package cn.ralvoria.android

class SaveCategoryTreeAction(private val store: CategoryTreeStore) : () -> Unit { override fun invoke() = store.save() }
