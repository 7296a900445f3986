/*
 * Exposes the store's leaveBranch call as a no-argument function object.
 */
package cn.ralvoria.android

class LeaveBranchAction(private val store: CategoryTreeStore) : () -> Unit { override fun invoke() = store.leaveBranch() }
