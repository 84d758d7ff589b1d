package mess.android

import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.Updater

/** One signed-in account: its client, chat store, updater, the scope they run in and its cache. */
class Session(
    val api: MessApi,
    val store: ChatStore,
    val updater: Updater,
    val scope: CoroutineScope,
    val cache: AndroidChatCache,
)
