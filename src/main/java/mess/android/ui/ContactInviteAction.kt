package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.client.MessApi
import mess.shared.InviteDto
import mess.shared.InviteKind

/** Requests a contact invite from the server and stores it in the invite state. */
internal class ContactInviteAction(
  private val api: MessApi,
  private val inviteState: MutableState<InviteDto?>,
) : suspend () -> Unit {
  override suspend fun invoke() {
    val invite = api.createInvite(InviteKind.CONTACT)
    // Set only after createInvite returns, so a throw leaves the previous invite shown.
    inviteState.value = invite
  }
}
