package mess.android.ui

import androidx.compose.runtime.MutableState
import mess.client.MessApi
import mess.shared.InviteDto
import mess.shared.InviteKind

/** Requests a registration invite from the server and stores it in the invite state. */
internal class RegistrationInviteAction(
  private val api: MessApi,
  private val inviteState: MutableState<InviteDto?>,
) : suspend () -> Unit {
  override suspend fun invoke() {
    val invite = api.createInvite(InviteKind.REGISTRATION)
    // If createInvite throws, inviteState keeps its previous value.
    inviteState.value = invite
  }
}
