package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.android.Session
import mess.shared.ContactDto

/** Loads the contact list; on error leaves the existing list untouched. */
suspend fun loadContacts(
    session: Session,
    contactsState: MutableState<List<ContactDto>>,
) {
    val list = session.api.contacts()
    // Assigned only after the fetch returns, so an exception leaves the previous list.
    contactsState.value = list
}
