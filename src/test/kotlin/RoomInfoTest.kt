/*
 * Tests the desktop room-info actions, both through Compose UI clicks and by calling the action
 * objects directly. Results are checked on Desk.client, or on a fresh TernClient over the same dir
 * to prove they reached disk. Failures are checked through DeskUi's toast text.
 */
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uniffi.tern_mobile.TernClient

@OptIn(ExperimentalTestApi::class)
class RoomInfoTest {
    @Test
    fun `the note is saved for good, and rules of 7 days and one use are saved and shown`() = runComposeUiTest {
        val dir = tempDir()
        Desk.start(dir)
        Desk.client.setup("Ann")
        setContent { DeskTheme { DeskRoot() } }
        type("New room", "Lobby")
        click("Create")
        click("Room info")
        type("Room note", "Be kind")
        click("Save note")
        onNodeWithText("Note saved").assertExists()
        val id = Desk.client.spaces().single().id
        // A new client on the same dir replays the file, so this proves the note was written to
        // disk.
        assertEquals("Be kind", TernClient(dir).noteText(id))
        onNodeWithText("no expiry").assertExists()
        click("Invite rules")
        type("Days (empty: no expiry)", "7d")
        onNode(isToggleable()).performClick()
        click("Save rules")
        onNodeWithText("· one use", substring = true).assertExists()
        val room = Desk.client.spaces().single()
        assertTrue(room.inviteOneUse)
        val left = room.inviteExpiresAt - System.currentTimeMillis()
        // A tolerance of one minute: 604,740,000 to 604,800,000 ms remain.
        assertTrue(left in (7 * 86_400_000L - 60_000)..(7 * 86_400_000L))
    }

    @Test
    fun `an empty days field saves no expiry`() {
        Desk.start(tempDir())
        Desk.client.setup("Ann")
        Desk.client.createSpace("R")
        val room = Desk.client.spaces().single()
        var closed = false
        // Calls the action directly with an empty days field and one-use off; the callback records
        // that the dialog closed.
        SaveRulesAction(room, { closed = true }, mutableStateOf(""), mutableStateOf(false))()
        assertTrue(closed)
        // 0 is the value Room.expiresAt gives when there is no expiry.
        assertEquals(0L, Desk.client.spaces().single().inviteExpiresAt)
    }

    @Test
    fun `repair asks first, cancel leaves things be, and a failed repair or save toasts why`() = runComposeUiTest {
        openRoom()
        send("kept")
        click("Room info")
        click("Repair keys")
        click("Cancel")
        onNodeWithText("Repair keys").assertExists()
        click("Repair keys")
        click("Repair")
        onNodeWithText("Keys repaired").assertExists()
        shown("kept")

        // A copy of the real room with an id the client does not hold, so the actions meet
        // UnknownSpace.
        val gone = Desk.client.spaces().single().copy(id = "gone")
        val ui = DeskUi()
        val confirm = mutableStateOf(true)
        RepairKeysAction(gone, {}, ui, confirm)()
        // The toast is the exception's message, "no room gone", from TernClient.log.
        assertEquals("no room gone", ui.toast)
        // The failed repair also closes the confirmation.
        assertFalse(confirm.value)
        SaveNoteAction(gone, {}, mutableStateOf("x"), ui)()
        assertEquals("no room gone", ui.toast)
    }

    @Test
    fun `a posted status is listed and marked viewed, and the statement shows`() = runComposeUiTest {
        openRoom()
        click("Room info")
        click("New status")
        type("Status", "At lunch")
        click("Post status")
        onNodeWithText("Ann: At lunch · new").assertExists()
        click("Ann: At lunch · new")
        // Clicking marks the status viewed, and the label changes from "new" to "viewed".
        onNodeWithText("Ann: At lunch · viewed").assertExists()
        onNodeWithText("Role: Owner").assertExists()
        // "clean" shows when no moderation events name this member.
        onNodeWithText("Moderation record: clean").assertExists()
    }
}
