/*
 * Suspends while the given Compose navigation drawer animates to its open state.
 */
package cn.ralvoria.android

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) = drawerState.open()
