/*
 * Copies each checkbox toggle into the shared one-use flag unchanged.
 */
import androidx.compose.runtime.MutableState

class OneUseChanged(
    private val oneUse: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        oneUse.value = checked
    }
}
