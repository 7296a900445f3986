/*
 * Turns the category tree store's cancel call into a no-argument function object.
 */
package cn.ralvoria.android

class CancelCategoryTreeAction(private val store: CategoryTreeStore) : () -> Unit { override fun invoke() = store.cancel() }
