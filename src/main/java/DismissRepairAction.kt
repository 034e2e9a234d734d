/*
 * Closes the repair confirmation by setting its shared flag to false.
 */
import androidx.compose.runtime.MutableState

class DismissRepairAction(
    private val confirmRepair: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRepair.value = false
    }
}
