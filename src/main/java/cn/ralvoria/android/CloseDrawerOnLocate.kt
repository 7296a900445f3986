/*
 * Suspends until the given Compose navigation drawer has finished closing.
 */
package cn.ralvoria.android

import androidx.compose.material3.DrawerState

suspend fun closeDrawerOnLocate(drawerState: DrawerState) = drawerState.close()
