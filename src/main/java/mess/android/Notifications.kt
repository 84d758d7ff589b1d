package mess.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.displayTitle
import mess.client.isMuted
import mess.client.previewOf

/** Notification channels of the app, and the new-message notifications. */
object Notifications {
    const val MESSAGES = "messages"

    fun createChannels(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /**
     * Posts a notification for each new message from someone else in a chat that is not on screen
     * and not muted; tapping it opens that chat. Chats seen in the first list count as read.
     */
    fun watch(app: MessApplication, store: ChatStore, scope: CoroutineScope) = scope.launch {
        var seen: Map<Long, Long>? = null
        store.chats.collect { chats ->
            val before = seen
            if (before != null) for (chat in chats) {
                val last = chat.lastMessage ?: continue
                if (last.seq > (before[chat.id] ?: 0L) && last.senderId != null && last.senderId != store.me.id &&
                    chat.id != app.visibleChatId && !chat.isMuted
                ) {
                    val open = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHAT_ID, chat.id)
                    val notification = NotificationCompat.Builder(app, MESSAGES)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(chat.displayTitle(store.me))
                        .setContentText(previewOf(last, chat, store.me.id))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(app, chat.id.toInt(), open,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                        .build()
                    runCatching { NotificationManagerCompat.from(app).notify(chat.id.toInt(), notification) }
                }
            }
            if (chats.isNotEmpty() || before != null) seen = chats.associate { it.id to (it.lastMessage?.seq ?: 0L) }
        }
    }
}
