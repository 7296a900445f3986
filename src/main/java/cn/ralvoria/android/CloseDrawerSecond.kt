package cn.ralvoria.android

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes closing, like closeDrawerFirst.
 */
private suspend fun closeDrawerSecond(drawerState: DrawerState) = drawerState.close()
