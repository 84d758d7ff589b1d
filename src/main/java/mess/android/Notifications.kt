package mess.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Notification channels of the app. */
object Notifications {
    const val MESSAGES = "messages"

    fun createChannels(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
