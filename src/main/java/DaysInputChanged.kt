/*
 * Stores edited day-count text with non-digits dropped, so "1a2" becomes "12".
 */
import androidx.compose.runtime.MutableState

class DaysInputChanged(
    private val days: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        days.value = input.filter(Char::isDigit)
    }
}
