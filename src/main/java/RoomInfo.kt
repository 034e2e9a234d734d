import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uniffi.tern_mobile.SpaceView

/** The room info pane: note, invite rules, key repair, statuses and the moderation statement. */
@Composable
fun RoomInfoPane(room: SpaceView, revision: Int, ui: DeskUi, bump: () -> Unit) {
    val noteText = remember(room.id) { mutableStateOf(runCatching { Desk.client.noteText(room.id) }.getOrDefault("")) }
    val days = remember(room.id) { mutableStateOf("") }
    val oneUse = remember(room.id) { mutableStateOf(room.inviteOneUse) }
    var rulesOpen by remember(room.id) { mutableStateOf(false) }
    val confirmRepair = remember(room.id) { mutableStateOf(false) }
    val postingStatus = remember(room.id) { mutableStateOf(false) }
    val statuses = remember(revision, room.id) { runCatching { Desk.client.activeStatuses(room.id) }.getOrDefault(emptyList()) }
    val standing = remember(revision, room.id) { runCatching { Desk.client.roomStanding(room.id).lines }.getOrDefault(emptyList()) }
    Column(
        Modifier.width(320.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(8.dp).verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Room info", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton({ ui.infoOpen = false }) { Text("Close") }
        }
        Section("Note")
        OutlinedTextField(noteText.value, { noteText.value = it }, Modifier.fillMaxWidth(), label = { Text("Room note") })
        Button(SaveNoteAction(room, bump, noteText, ui)) { Text("Save note") }

        Section("Invite")
        Text("Code: ${room.inviteCode}")
        Text(
            buildList {
                add(if (room.inviteExpiresAt > 0) "expires ${java.time.Instant.ofEpochMilli(room.inviteExpiresAt).toString().take(16).replace('T', ' ')}" else "no expiry")
                if (room.inviteOneUse) add(if (room.inviteSpent) "one use, spent" else "one use")
            }.joinToString(" · "),
            fontSize = 12.sp,
        )
        if (!rulesOpen) {
            OutlinedButton({ rulesOpen = true }) { Text("Invite rules") }
        } else {
            OutlinedTextField(days.value, DaysInputChanged(days), label = { Text("Days (empty: no expiry)") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(oneUse.value, OneUseChanged(oneUse))
                Text("One use")
            }
            Button(SaveRulesAction(room, { rulesOpen = false; bump() }, days, oneUse)) { Text("Save rules") }
        }

        Section("Keys")
        if (!confirmRepair.value) {
            OutlinedButton({ confirmRepair.value = true }) { Text("Repair keys") }
        } else {
            Text("Rebuild this room on this device from its events?")
            Row {
                Button(RepairKeysAction(room, bump, ui, confirmRepair)) { Text("Repair") }
                TextButton(DismissRepairAction(confirmRepair)) { Text("Cancel") }
            }
        }

        Section("Statuses")
        statuses.forEach { s ->
            Text(
                "${s.authorName}: ${s.text}${if (s.viewed) " · viewed" else " · new"}",
                Modifier.fillMaxWidth().clickable(onClick = ViewStatusAction(room, s, bump)).padding(vertical = 4.dp),
            )
        }
        if (!postingStatus.value) {
            OutlinedButton(SetPostingStatusAction(postingStatus)) { Text("New status") }
        } else {
            var text by remember { mutableStateOf("") }
            OutlinedTextField(text, { text = it }, label = { Text("Status") }, singleLine = true)
            Button({
                runCatching { Desk.client.postTextStatus(room.id, text, "#0E7C8B", "sans") }.onFailure { ui.toast = it.sentence() }
                postingStatus.value = false
                bump()
            }, enabled = text.isNotBlank()) { Text("Post status") }
        }

        Section("Your standing")
        standing.forEach { Text(StatementLineFormatter(it).toString(), fontSize = 13.sp) }
    }
}

@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(12.dp))
    Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}
