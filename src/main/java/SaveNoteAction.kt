import androidx.compose.runtime.MutableState
import uniffi.tern_mobile.SpaceView

// --- actions ---------------------------------------------------------------

/** Replace the room's note with the typed text and toast the outcome. */
class SaveNoteAction(
    private val room: SpaceView,
    private val bump: () -> Unit,
    private val noteText: MutableState<String>,
    private val ui: DeskUi,
) : () -> Unit {
    override fun invoke() {
        // A failed save is not thrown; its error is turned into a sentence and shown as a toast.
        Desk.noteReplace(room.id, noteText.value).fold(
            onSuccess = { ui.toast = "Note saved" },
            onFailure = { ui.toast = it.sentence() },
        )
        // Bump runs after either outcome, so the view refreshes whether or not the save succeeded.
        bump()
    }
}
