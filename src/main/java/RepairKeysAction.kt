import androidx.compose.runtime.MutableState
import uniffi.tern_mobile.SpaceView

// --- actions ---------------------------------------------------------------

/** Repair this room's keys, toast the outcome, close the confirmation
 *  and refresh. */
class RepairKeysAction(
    private val room: SpaceView,
    private val bump: () -> Unit,
    private val ui: DeskUi,
    private val confirmRepair: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        Desk.repairKeys(room.id).fold(
            onSuccess = { ui.toast = "Keys repaired" },
            onFailure = { ui.toast = it.sentence() },
        )
        // The confirmation closes after either outcome, so a failed repair does not leave it open.
        confirmRepair.value = false
        // Bump comes last so the refresh follows the repair attempt.
        bump()
    }
}
