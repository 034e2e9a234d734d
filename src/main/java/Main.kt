import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import uniffi.tern_mobile.SpaceObserver

// Relay the app dials by default; -Dtern.relay points it elsewhere.
val RELAY_URL: String = System.getProperty("tern.relay", "wss://relay.chat.example")

// The app version, read from a bundled resource. Shown on the update-required screen so a user
// who can't update sees which build they're on.
val DESK_VERSION: String =
    runCatching {
        // An anonymous object supplies a class to resolve the resource against. A missing
        // resource, a read failure or a blank file all fall back to "0.0.0".
        object {}.javaClass.getResourceAsStream("/tern-version.txt")
            ?.bufferedReader()?.use { it.readText() }?.trim()
    }.getOrNull().orEmpty().ifEmpty { "0.0.0" }

// The desktop shared library the FFI loads via JNA, named per platform.
private fun nativeName(): String {
    val os = System.getProperty("os.name").lowercase()
    return when {
        os.contains("win") -> "tern_mobile.dll"
        os.contains("mac") -> "libtern_mobile.dylib"
        else -> "libtern_mobile.so"
    }
}

fun main(args: Array<String>) {
    // Point JNA at the native library: the packaged app's resources dir first, then the working
    // dir, then cargo build outputs in the project tree.
    val here = java.io.File(".").absoluteFile
    val lib = nativeName()
    val candidates = listOfNotNull(
        System.getProperty("compose.application.resources.dir")?.let { java.io.File(it, lib) },
        java.io.File(here, lib),
        java.io.File(here, "../../target/x86_64-pc-windows-msvc/release/$lib"),
        java.io.File(here, "../../../target/x86_64-pc-windows-msvc/release/$lib"),
        java.io.File(here, "../../target/release/$lib"),
        java.io.File(here, "../../../target/release/$lib"),
        java.io.File(here, "../../target/aarch64-apple-darwin/release/$lib"),
    )
    // Candidate order is priority: the first file that exists wins. JNA is given its directory,
    // not the file. If none exists the property stays unset.
    candidates.firstOrNull { it.exists() }?.let {
        System.setProperty("jna.library.path", it.parentFile.canonicalPath)
    }

    // Headless round-trip against a fresh data dir, so the FFI link can be verified with no UI.
    if ("--smoke" in args) {
        // A throwaway temp dir keeps the smoke run away from the user's real storage, and every
        // run starts with no identity or spaces.
        val dir = java.nio.file.Files.createTempDirectory("terndesk-smoke").toString()
        Desk.start(dir)
        Desk.client.setup("smoke") // create a local identity
        val room = Desk.client.createSpace("Smoke")
        val echo = Desk.client.sendMessage(room.spaceId, "hello desk")
        // A failed check throws, so the run stops without printing SMOKE_OK.
        check(echo.body == "hello desk") { "echo mismatch" }
        // Proves the desktop engine carries replies, reactions, and pins (not just a bare echo):
        // reply in the room's first channel, react + pin the echoed message, and confirm all three
        // land on that event.
        val ch = Desk.channels(room.spaceId).first().id
        val reply = Desk.client.sendReplyIn(room.spaceId, ch, "and back", echo.id)
        check(reply.quoted?.messageId == echo.id) { "reply not quoted" }
        // This is a toggle, so it only adds the reaction because the fresh data dir guarantees
        // none was there before.
        Desk.client.toggleReactionIn(room.spaceId, ch, echo.id, "👍")
        Desk.client.pinMessage(room.spaceId, ch, echo.id)
        val again = Desk.messages(room.spaceId, ch)
        val ok = again.any { m ->
            m.id == echo.id && m.pinned && m.reactions.any { it.emoji == "👍" }
        }
        check(ok) { "pin/react lost" }
        // The run returns here, before the per-platform data dir is touched or a window opens.
        println("SMOKE_OK")
        return
    }

    // Per-platform data directory for the client's storage.
    val os = System.getProperty("os.name").lowercase()
    val base = when {
        // If APPDATA is unset, storage goes under the home directory instead.
        os.contains("win") -> java.io.File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "tern-desk")
        os.contains("mac") -> java.io.File(System.getProperty("user.home"), "Library/Application Support/tern-desk")
        else -> java.io.File(System.getProperty("user.home"), ".tern-desk")
    }
    // The client must be started before composition, since DeskRoot reads Desk.client on its first
    // frame.
    Desk.start(base.absolutePath)
    application {
        Window(onCloseRequest = ::exitApplication, title = "Tern") {
            DeskTheme { DeskRoot() }
        }
    }
}

@Composable
fun DeskTheme(content: @Composable () -> Unit) {
    // Fixed teal palette, dark or light following the system theme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) {
            darkColorScheme(
                primary = Color(0xFF4FC7D6),
                onPrimary = Color(0xFF032226),
                primaryContainer = Color(0xFF12333A),
                onPrimaryContainer = Color(0xFFD6F4F8),
                background = Color(0xFF0B0F11),
                surface = Color(0xFF0F1519),
                surfaceVariant = Color(0xFF161D22),
            )
        } else {
            lightColorScheme(
                primary = Color(0xFF0E7C8B),
                onPrimary = Color.White,
                primaryContainer = Color(0xFFE3F4F6),
                onPrimaryContainer = Color(0xFF07333A),
                background = Color(0xFFF6F8F8),
                surface = Color(0xFFFFFFFF),
                surfaceVariant = Color(0xFFF0F3F3),
            )
        },
        content = content,
    )
}

@Composable
fun DeskRoot() {
    // Bumping this counter is the only signal Shell gets that space data changed.
    var revision by remember { mutableIntStateOf(0) }
    // This is read once and remembered. After that only SetupPane's callback sets it true.
    var configured by remember { mutableStateOf(Desk.client.isConfigured()) }

    // Keep the shell fresh whenever a space changes.
    DisposableEffect(Unit) {
        val observer = object : SpaceObserver {
            override fun onSpaceChanged(spaceId: String) {
                // Failures while scheduling are swallowed, so nothing is thrown back into the
                // native caller's thread.
                runCatching {
                    CoroutineScope(Dispatchers.Swing).launch {
                        // Marshal to the Swing thread before touching Compose state, then let
                        // Notify know which space changed.
                        revision++
                        Notify.spaceChanged(spaceId)
                    }
                }
            }
        }
        // With a Unit key this subscribes once per DeskRoot entry into composition. Sync starts
        // here only if the client was already configured at that point.
        Desk.client.subscribe(observer)
        // A configured client starts sync at once so the relay connects without the user doing
        // anything.
        if (configured) runCatching { Desk.client.startSync(RELAY_URL) }
        onDispose { }
    }

    // Update check; an obligatory release hides the app behind UpdateRequiredPane, an optional one
    // shows a banner.
    LaunchedEffect(Unit) { DeskUpdate.check() }

    // An obligatory update blocks the whole client, but not mid-call.
    val update = DeskUpdate.state.value
    // If the call snapshot fails, this counts as not in a call, so the update gate still applies.
    val inCall = runCatching {
        Desk.client.callSnapshot().phase != uniffi.tern_mobile.CallPhase.IDLE
    }.getOrDefault(false)
    // During a call the required pane is held off and the normal UI shows, with no banner either.
    if (update?.required == true && !inCall) {
        UpdateRequiredPane(update)
        return
    }

    Column(Modifier.fillMaxSize()) {
        if (update?.available == true && !inCall) {
            TextButton(
                onClick = { DeskUpdate.open(update) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Update available — Tern ${update.latest}. Click to download.") }
        }
        if (!configured) {
            // Finishing setup starts sync the same way startup does for an already-configured
            // client.
            SetupPane { configured = true; runCatching { Desk.client.startSync(RELAY_URL) } }
        } else {
            // Shell can also force a refresh itself through this callback.
            Shell(revision) { revision++ }
        }
    }
}

// Shown only for an obligatory release: it offers a download and there is no way past it.
@Composable
private fun UpdateRequiredPane(info: DeskUpdate.Info) {
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Update Tern", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text(
            "Tern ${info.latest} is out and calls only connect between devices on the same version. " +
                "Download it, replace the app, and open it again; your rooms and history stay.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = { DeskUpdate.open(info) }) { Text("Download Tern ${info.latest}") }
        Spacer(Modifier.height(12.dp))
        Text("You are on $DESK_VERSION.", style = MaterialTheme.typography.bodySmall)
    }
}
