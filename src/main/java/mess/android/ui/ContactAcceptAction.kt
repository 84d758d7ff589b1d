package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.client.MessApi
import mess.shared.ContactDto

/** Accepts the entered contact code, clears it and reloads the contact list. */
internal class ContactAcceptAction(
  private val api: MessApi,
  private val codeState: MutableState<String>,
  private val contactsState: MutableState<List<ContactDto>>,
) : suspend () -> Unit {
  override suspend fun invoke() {
    val code = codeState.value.trim()
    api.acceptContact(code)
    // Reached only if acceptContact returns, so a failed accept keeps the entered code and old
    // contacts.
    codeState.value = ""
    contactsState.value = api.contacts()
  }
}
