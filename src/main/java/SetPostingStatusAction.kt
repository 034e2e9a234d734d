/*
 * Raises the shared posting-status flag by setting it to true.
 */
import androidx.compose.runtime.MutableState

class SetPostingStatusAction(
    private val postingStatus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        postingStatus.value = true
    }
}
