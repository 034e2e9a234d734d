/*
 * Draws the call interface over the whole window from the current DeskCalls.snapshot, choosing one
 * of four views: a notice bar, a minimized top bar, a ringing card, or the live call stage. Every
 * button only sends an action to DeskCalls, and the view follows whatever the next snapshot
 * reports. Participant tiles poll DeskCalls.frame about every 50 ms and turn the raw RGBA pixels
 * into Skia images. The local camera tile reads the active account from DeskState, and a ticking
 * clock formats call duration.
 */
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.ImageInfo

import uniffi.tern_mobile.CallNotice
import uniffi.tern_mobile.CallPhase
import uniffi.tern_mobile.CallSnapshot
import uniffi.tern_mobile.MemberView

/**
 * The call surface, composed over the whole window from [DeskCalls.snapshot].
 * Collapses to a bar across the top when minimized.
 */
@Composable
fun CallOverlay(members: (String) -> List<MemberView>) {
    // With no snapshot at all, the overlay draws nothing.
    val s = DeskCalls.snapshot ?: return
    // A notice (busy, unanswered) is shown even with no call running.
    if (s.notice != CallNotice.NONE && s.phase == CallPhase.IDLE) {
        // The notice check must come before the idle return below, or an idle call would hide
        // every notice.
        NoticeBar(s)
        return
    }
    // Idle with no notice draws nothing.
    if (s.phase == CallPhase.IDLE) return
    // Minimized is checked before the phase, so even a ringing call collapses to the "Call in
    // progress" bar.
    if (s.minimized) {
        MinimizedBar(s)
        return
    }
    // A translucent black backdrop covers the window behind the card.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 90% of the available width and height after padding, but its width never
        // goes past 1100dp.
        Surface(
            modifier = Modifier
                .padding(32.dp)
                .widthIn(max = 1100.dp)
                .fillMaxWidth(0.9f)
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            // IDLE has already returned above, and any phase not listed leaves the card empty.
            when (s.phase) {
                CallPhase.RINGING -> RingingCard(s)
                CallPhase.DIALING, CallPhase.CONNECTING, CallPhase.ACTIVE ->
                    LiveCall(s, members(s.spaceId))
                else -> Unit
            }
        }
    }
}

@Composable
private fun RingingCard(s: CallSnapshot) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Initial(s.peerName, size = 96)
        Spacer(Modifier.height(16.dp))
        // An empty peer name reads "Someone" here, while Initial shows "?".
        Text(s.peerName.ifEmpty { "Someone" }, style = MaterialTheme.typography.headlineMedium)
        Text(
            if (s.isVideo) "Incoming video call · encrypted" else "Incoming call · encrypted",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(32.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Decline and Accept only send the action; the card goes away when a later snapshot
            // changes the phase.
            Button(
                { DeskCalls.declineCall() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E)),
            ) { Text("Decline") }
            Button(
                { DeskCalls.acceptCall() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
            ) { Text("Accept") }
        }
    }
}

@Composable
private fun LiveCall(s: CallSnapshot, members: List<MemberView>) {
    // The picker's open state lives only while LiveCall is composed, so minimizing and restoring
    // closes it.
    var addOpen by remember { mutableStateOf(false) }
    // Only the ACTIVE phase shows the clock and offers the Add button.
    val active = s.phase == CallPhase.ACTIVE

    Column(
        Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: name, status, minimize.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The count includes the local user, so two remote participants read "3 on the
                // call"; with one or none, the title is the peer's name.
                Text(
                    when (s.phase) {
                        CallPhase.DIALING ->
                            if (s.remoteRinging) "Ringing ${s.peerName}…" else "Calling ${s.peerName}…"
                        CallPhase.CONNECTING -> "Connecting…"
                        else ->
                            if (s.participants.size > 1) "${s.participants.size + 1} on the call"
                            else s.peerName
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                // Elapsed time, encryption, mic and hold state in one quiet line.
                val bits = buildList {
                    // If no flags apply, the status line below is an empty string.
                    if (active) add(Elapsed(s.startedAtMs))
                    if (s.sfu) add("encrypted end to end")
                    if (s.micDenied) add("microphone blocked by the system")
                    if (s.held) add("on hold")
                }
                Text(
                    bits.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Minimize only sends the request; MinimizedBar replaces this view once the snapshot
            // reports minimized.
            TextButton({ DeskCalls.minimize() }) { Text("Minimize") }
        }
        Spacer(Modifier.height(12.dp))

        // The stage: tiles, auto columns (1, 2 across, then 3).
        val tiles = s.participants
        // Columns follow the remote tile count only: 0 or 1 gives 1, 2 to 4 gives 2, 5 or more
        // gives 3. For example, 4 remote tiles plus the camera tile make 5 tiles in 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Fixed(
                when {
                    tiles.size <= 1 -> 1
                    tiles.size <= 4 -> 2
                    else -> 3
                }
            ),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This placeholder appears only when no remote participants are listed, and the camera
            // tile may still follow it.
            if (tiles.isEmpty()) {
                // No tiles yet: show who we are talking to in the stage.
                item {
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Initial(s.peerName, size = 120)
                        Spacer(Modifier.height(12.dp))
                        Text(s.peerName, style = MaterialTheme.typography.headlineMedium)
                        // Before the call is active and with no remote video, this line is empty.
                        Text(
                            if (s.remoteVideo) "camera on"
                            else if (s.phase == CallPhase.ACTIVE) "audio call" else "",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // Keying by identity keeps each tile's remembered frame with its participant when the
            // list reorders. Identities must be unique, and none may equal "me", because the grid
            // rejects duplicate keys.
            items(tiles, key = { it.identity }) { p ->
                Tile(p.name, p.identity, p.videoOn, p.speaking)
            }
            if (s.cameraOn) {
                // The local preview uses identity "me", so its tile polls DeskCalls.frame("me", …)
                // and always counts as video on.
                item(key = "me") {
                    // The name comes from the account whose pubkey matches the active key, and
                    // falls back to "You" when none matches.
                    val me = DeskState.accounts
                        .firstOrNull { it.pubkey == DeskState.activeAccountKey }
                    Tile(me?.name ?: "You", "me", videoOn = true, speaking = false)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // The controls that never hide.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label follows the snapshot's muted flag, not the click.
            FilledTonalButton({ DeskCalls.toggleMute() }) {
                Text(if (s.muted) "Unmute" else "Mute")
            }
            // In an audio-only call this upgrades to video instead of toggling the camera. It
            // still fires when the label reads "No camera".
            FilledTonalButton({
                if (s.isVideo) DeskCalls.toggleCamera() else DeskCalls.switchToVideo()
            }) {
                Text(
                    when {
                        s.cameraDenied -> "No camera"
                        s.cameraOn -> "Camera off"
                        else -> "Camera on"
                    }
                )
            }
            // Adding people is offered only on an active SFU call that is not a room.
            if (active && s.sfu && !s.isRoom) {
                OutlinedButton({ addOpen = !addOpen }) { Text("Add") }
            }
            Button(
                { DeskCalls.hangUp() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E)),
            ) { Text("Hang up") }
        }

        // The add picker.
        if (addOpen) {
            // Presence is matched by display name, so any member sharing a name with someone on
            // the call, or with the peer, is left out.
            val onCall = s.participants.map { it.name }.toSet() + s.peerName
            // The local user is never a candidate.
            val candidates = members.filter { it.name !in onCall && !it.isMe }
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                if (candidates.isEmpty()) {
                    Text(
                        "Everyone in the room is already here",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // At most 8 candidates get a button. Picking one sends the name to addPerson and
                // closes the picker.
                candidates.take(8).forEach { m ->
                    OutlinedButton({
                        DeskCalls.addPerson(m.name)
                        addOpen = false
                    }) { Text(m.name) }
                }
            }
        }
    }
}

/** One participant tile: their live frames, or their initial. */
@Composable
private fun Tile(name: String, identity: String, videoOn: Boolean, speaking: Boolean) {
    // Both states are keyed on identity, so a tile reused for another participant starts with no
    // frame and seq 0.
    var bitmap by remember(identity) { mutableStateOf<ImageBitmap?>(null) }
    var seq by remember(identity) { mutableStateOf(0uL) }
    // The effect restarts whenever identity or videoOn changes. It clears the old frame first, so
    // a stale image is never shown and polling starts again from seq 0.
    LaunchedEffect(identity, videoOn) {
        bitmap = null; seq = 0uL
        // Polls for a new frame about 20 times a second.
        while (videoOn && identity != "peer") {
            // The last seen seq is passed along each time, and a null result leaves the current
            // frame in place.
            DeskCalls.frame(identity, seq)?.let { f ->
                seq = f.seq
                // Straight RGBA from the core, no image codec.
                bitmap = runCatching {
                    // The row stride is width × 4 because RGBA_8888 uses 4 bytes per pixel; a
                    // 640-wide frame has 2560-byte rows. If the raster can't be built, bitmap
                    // becomes null and the tile falls back to the initial, though seq has already
                    // moved forward.
                    SkiaImage.makeRaster(
                        ImageInfo(f.width.toInt(), f.height.toInt(), ColorType.RGBA_8888, ColorAlphaType.OPAQUE),
                        f.rgba,
                        f.width.toInt() * 4,
                    ).toComposeImageBitmap()
                }.getOrNull()
            }
            // The delay is also where the loop suspends, so cancelling the effect stops polling.
            delay(50)
        }
    }
    // A transparent ring still takes up its 3dp border, so tiles don't change size when speaking
    // starts or stops.
    val ring = if (speaking) Color(0xFF34C759) else Color.Transparent
    // Each tile has a fixed 16:10 shape, whatever the frame's own size, and Crop fills it.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 10f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(3.dp, ring, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        val b = bitmap
        // The initial shows until the first frame arrives, and whenever video is off.
        if (videoOn && b != null) {
            Image(b, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Initial(name, size = 72)
        }
        // An empty name shows as "…" on the label.
        Text(
            name.ifEmpty { "…" },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp)
                .background(Color(0x99000000), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun MinimizedBar(s: CallSnapshot) {
    // A full-size box pins the bar to the top center of the window.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Clicking anywhere on the bar, or on Return, restores the full view.
        Surface(
            modifier = Modifier.clickable { DeskCalls.restore() },
            shape = RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp),
            color = Color(0xFF2E7D32),
        ) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The elapsed time is added only in the ACTIVE phase, so a dialing call shows just
                // the peer's name.
                Text(
                    "Call in progress · ${s.peerName}${
                        if (s.phase == CallPhase.ACTIVE) " · " + Elapsed(s.startedAtMs) else ""
                    }", color = Color.White, fontWeight = FontWeight.Medium,
                )
                TextButton({ DeskCalls.restore() }) { Text("Return") }
            }
        }
    }
}

@Composable
private fun NoticeBar(s: CallSnapshot) {
    // Notice values not listed fall back to the enum name, lower-cased with underscores turned
    // into spaces: a constant named A_B reads "a b · " followed by the peer.
    val text = when (s.notice) {
        CallNotice.THEY_WERE_BUSY -> "${s.noticePeer} is on another call"
        CallNotice.NO_ANSWER -> "${s.noticePeer} did not answer"
        CallNotice.MISSED_WHILE_BUSY -> "Missed call from ${s.noticePeer} while you were on a call"
        else -> s.notice.name.lowercase().replace('_', ' ') + " · ${s.noticePeer}"
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Surface(
            shape = RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp),
            color = MaterialTheme.colorScheme.inverseSurface,
        ) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(text, color = MaterialTheme.colorScheme.inverseOnSurface)
                // Dismiss only asks DeskCalls to clear the notice; the bar stays until the
                // snapshot's notice goes back to NONE.
                TextButton({ DeskCalls.dismissNotice() }) {
                    Text("Dismiss", color = MaterialTheme.colorScheme.inverseOnSurface)
                }
            }
        }
    }
}

@Composable
private fun Initial(name: String, size: Int) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first character is shown, upper-cased, or "?" for an empty name. The font is
        // size / 2.2, so a 96dp circle gets about 43.6sp.
        Text(
            name.take(1).uppercase().ifEmpty { "?" },
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = (size / 2.2).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A ticking m:ss clock. Tick state forces a recompose every second. */
@Composable
private fun Elapsed(startedAtMs: Long): String {
    // Each call site has its own ticker, which starts once and runs every second until that caller
    // leaves composition.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) { delay(1000); now = System.currentTimeMillis() }
    }
    // A start time of zero or less means there is no start time yet, so the clock reads 0:00.
    if (startedAtMs <= 0) return "0:00"
    // A start time ahead of the local clock is clamped to 0 seconds. For example, 125000 ms gives
    // 125 s, or "2:05". Minutes never wrap, so 3725 s reads "62:05".
    val sec = ((now - startedAtMs) / 1000).coerceAtLeast(0)
    return "%d:%02d".format(sec / 60, sec % 60)
}
