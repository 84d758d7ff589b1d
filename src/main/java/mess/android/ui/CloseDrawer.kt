package mess.android.ui

import androidx.compose.material3.DrawerState

// Закрывает шторку.
suspend fun closeDrawer(drawer: DrawerState) = drawer.close()
