package cn.ralvoria.android

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes closing, like closeDrawerFirst.
 */
suspend fun closeDrawerSecond(drawerState: DrawerState) = drawerState.close()
