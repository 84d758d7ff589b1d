package mess.android.ui

import androidx.compose.material3.DrawerState

// Открывает шторку.
suspend fun openDrawer(drawer: DrawerState) = drawer.open()
