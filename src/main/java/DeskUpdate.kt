import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Release feed the app reads by default; -Dtern.updates points it elsewhere.
const val UPDATES_URL = "https://updates.chat.example/desk/latest.properties"

/**
 * The update check: the release feed is a properties file with `latest` (the newest release),
 * `minimum` (the oldest release that may still run) and `url` (its download).
 */
object DeskUpdate {
    class Info(val latest: String, val available: Boolean, val required: Boolean, val url: String)

    val state = mutableStateOf<Info?>(null)

    /** Numeric, part by part: "0.10.0" is newer than "0.9.1". */
    fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    // An unreachable or unreadable feed leaves the state as it was.
    suspend fun check() = withContext(Dispatchers.IO) {
        runCatching {
            val feed = java.util.Properties()
            java.net.URI(System.getProperty("tern.updates", UPDATES_URL)).toURL().openStream().use { feed.load(it) }
            val latest = feed.getProperty("latest", DESK_VERSION)
            state.value = Info(
                latest = latest,
                available = newer(latest, DESK_VERSION),
                required = newer(feed.getProperty("minimum", "0"), DESK_VERSION),
                url = feed.getProperty("url", ""),
            )
        }
    }

    /** Opens the download in the browser. */
    fun open(info: Info) {
        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(info.url)) }
            .onFailure { runCatching { ProcessBuilder("xdg-open", info.url).start() } }
    }
}

/** Desktop notifications, through the AWT tray where the machine has one. */
object Notify {
    private val told = HashSet<String>()
    private val tray: java.awt.TrayIcon? by lazy {
        runCatching {
            val image = java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color(0x0E7C8B); fillRect(0, 0, 16, 16) }
            java.awt.TrayIcon(image, "Tern").also { java.awt.SystemTray.getSystemTray().add(it) }
        }.getOrNull()
    }

    /** Tells of the room's newest message once, when someone else wrote it. */
    fun spaceChanged(spaceId: String) {
        val m = runCatching { Desk.client.messages(spaceId).maxByOrNull { it.at } }.getOrNull() ?: return
        if (m.author == DeskState.activeAccountKey || !told.add(m.id)) return
        val room = runCatching { Desk.client.spaces().first { it.id == spaceId }.name }.getOrDefault("Tern")
        tray?.displayMessage(room, "${m.authorName}: ${m.body}", java.awt.TrayIcon.MessageType.INFO)
    }
}
