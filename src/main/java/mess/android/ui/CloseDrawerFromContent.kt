package mess.android.ui

import androidx.compose.material3.DrawerState

// Закрывает шторку из её содержимого.
suspend fun closeDrawerFromContent(drawer: DrawerState): Unit = drawer.close()
