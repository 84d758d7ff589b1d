/*
 * Turns chatListAct into a function value over a suspend block, binding scope and selected-id
 * state at construction.
 */
package mess.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Ссылка на act для item. */
internal class ChatListActRef(
    private val scope: CoroutineScope,
    private val selectedId: MutableState<Long?>,
) : (suspend () -> Unit) -> Unit {
    override fun invoke(f: suspend () -> Unit) = chatListAct(scope, selectedId, f)
}
