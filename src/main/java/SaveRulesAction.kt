import androidx.compose.runtime.MutableState
import uniffi.tern_mobile.SpaceView

/** Save the invite rules: the day count (converted to milliseconds,
 *  0 when empty) and the one-use flag, then close the dialog. */
class SaveRulesAction(
    private val room: SpaceView,
    private val onClose: () -> Unit,
    private val days: MutableState<String>,
    private val oneUse: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Empty or Long-overflowing input parses to null and sends 0; "7" days sends 604,800,000
        // ms.
        Desk.inviteRules(room.id, (days.value.toLongOrNull() ?: 0L) * 86_400_000L, oneUse.value)
        onClose()
    }
}
