/*
 * Navigation targets: objects for fixed screens, and data classes that carry the argument for the
 * profile, chat and share screens.
 */
package mess.android.ui

import mess.android.SharedContent

internal sealed interface Route {
  data object Chats : Route
  data object Contacts : Route
  data object NewGroup : Route
  data class Profile(val target: ProfileTarget) : Route
  data class Chat(val id: Long) : Route
  data class Share(val content: SharedContent) : Route
}
