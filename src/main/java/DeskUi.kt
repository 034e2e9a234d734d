/*
 * Holds the Compose-observable navigation and editing state of the desk screen; each assignment
 * triggers recomposition of readers.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DeskUi {
    var spaceId by mutableStateOf<String?>(null)
    var channelId by mutableStateOf<String?>(null)
    var infoOpen by mutableStateOf(false)
    var threadRoot by mutableStateOf<String?>(null) // open thread pane
    var replyTo by mutableStateOf<String?>(null)
    var editing by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)
}
