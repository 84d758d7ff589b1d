package mess.android.ui

import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.ContactDto

/** Starts a direct chat with the contact and opens it, reporting failures. */
internal class ContactOpenAction(
  private val scope: CoroutineScope,
  private val setError: (String?) -> Unit,
  private val onOpenChat: (Long) -> Unit,
  private val store: ChatStore,
  private val contact: ContactDto,
) : () -> Unit {
  override fun invoke() {
    // The chat opens only after startDirect returns, and failures go through attempt with
    // setError.
    attempt(scope, setError) { onOpenChat(store.startDirect(contact.id).id) }
  }
}
