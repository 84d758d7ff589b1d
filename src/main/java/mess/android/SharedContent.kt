package mess.android

import android.net.Uri

/** What another app shared into Mess (ACTION_SEND / ACTION_SEND_MULTIPLE): files and text. */
data class SharedContent(val uris: List<Uri>, val text: String)
