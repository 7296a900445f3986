package cn.ralvoria.android

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes closing, like closeDrawerOnLocate.
 */
suspend fun closeDrawerOnClose(drawerState: DrawerState) = drawerState.close()
