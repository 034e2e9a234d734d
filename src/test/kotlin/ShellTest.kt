/*
 * Compose UI tests drive the desktop shell only through visible labels: helpers type into the
 * field showing a text, click the nth node with a text, and assert the last node showing one.
 * openRoom calls Desk.start on a fresh temporary directory and sets up Ann before composing
 * DeskRoot in DeskTheme, so the name step is skipped. It then creates a room for most tests to
 * start in.
 */
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The field is found by the text it shows. onNodeWithText fails unless exactly one node matches,
 * so where a label repeats, as with the thread pane's second Message field, the tests index
 * onAllNodesWithText instead.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(field: String, text: String) = onNodeWithText(field).performTextInput(text)

/** The last node showing [text]: the room list's preview can show it too. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shown(text: String) = onAllNodesWithText(text).onLast().assertExists()

/**
 * index counts matches in tree order, so 1 is the second match, as with the thread pane's Reply
 * button.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String, index: Int = 0) = onAllNodesWithText(text)[index].performClick()

/** A configured client with one open room, in the window's own theme and root. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openRoom(name: String = "Lobby") {
    Desk.start(tempDir())
    Desk.client.setup("Ann")
    setContent { DeskTheme { DeskRoot() } }
    type("New room", name)
    click("Create")
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.send(text: String) {
    type("Message", text)
    click("Send")
}

@OptIn(ExperimentalTestApi::class)
class ShellTest {
    @Test
    fun `first run takes a name, opens the shell, and a restart keeps the room`() = runComposeUiTest {
        val dir = tempDir()
        Desk.start(dir)
        setContent { DeskTheme { DeskRoot() } }
        onNodeWithText("Continue").assertIsNotEnabled()
        type("Display name", "Ann")
        click("Continue")
        type("New room", "Lobby")
        click("Create")
        send("hello there")
        shown("hello there")
        // Starting again on the same directory stands for a restart: the room and its last message
        // must come back, read from Desk.client rather than from the screen.
        Desk.start(dir)
        assertEquals(listOf("hello there"), Desk.client.spaces().map { it.preview })
    }

    @Test
    fun `reply shows its quote, a reaction counts and goes, a pin shows`() = runComposeUiTest {
        openRoom()
        send("question")
        click("Reply")
        onNodeWithText("Replying to Ann: question").assertExists()
        send("answer")
        onNodeWithText("↪ Ann: question").assertExists()
        click("React 👍")
        onNodeWithText("👍 1").assertExists()
        click("React 👍")
        // A second click on the same reaction withdraws it, so the count label leaves the screen.
        onNodeWithText("👍 1").assertDoesNotExist()
        click("Pin")
        // onNodeWithText matches the whole text by default, so the two leading spaces in this
        // label and in "  (edited)" are needed.
        onNodeWithText("  📌 pinned").assertExists()
    }

    @Test
    fun `an own message is edited`() = runComposeUiTest {
        openRoom()
        send("tpyo")
        click("Edit")
        // While editing, the old text shows both in the list and in the edit field, and the last
        // match is taken as the field.
        onAllNodesWithText("tpyo").onLast().performTextReplacement("typo")
        click("Save")
        shown("typo")
        onNodeWithText("  (edited)").assertExists()
    }

    @Test
    fun `a thread gets replies in its pane`() = runComposeUiTest {
        openRoom()
        send("root")
        click("Thread")
        onAllNodesWithText("Message")[1].performTextInput("first")
        click("Reply", 1)
        onAllNodesWithText("Message")[1].performTextInput("second")
        click("Reply", 1)
        onNodeWithText("first").assertExists()
        shown("second")
        onNodeWithText("Thread (2)").assertExists()
    }

    @Test
    fun `a refusal shows as a toast that goes`() = runComposeUiTest {
        openRoom()
        type("Invite code", "NOPE")
        // With autoAdvance off, the clock moves only on advanceTimeBy, so the toast must be up at
        // 500 ms and gone by 4500 ms.
        mainClock.autoAdvance = false
        click("Join")
        mainClock.advanceTimeBy(500)
        onNodeWithText("not connected to the relay").assertExists()
        mainClock.advanceTimeBy(4000)
        onNodeWithText("not connected to the relay").assertDoesNotExist()
    }

    @Test
    fun `the feed shows the banner or the required pane`() = runComposeUiTest {
        val feed = File(tempDir(), "feed.properties")
        System.setProperty("tern.updates", feed.toURI().toString())
        try {
            Desk.start(tempDir())
            // A latest above the running version with a minimum of 0.0.1 must give the optional
            // download banner.
            feed.writeText("latest=9.0.0\nminimum=0.0.1\nurl=file:/dev/null\n")
            kotlinx.coroutines.runBlocking { DeskUpdate.check() }
            setContent { DeskTheme { DeskRoot() } }
            onNodeWithText("Update available — Tern 9.0.0. Click to download.").assertExists()
            // Raising the minimum to the latest must swap the banner for the required pane,
            // without calling setContent again.
            feed.writeText("latest=9.0.0\nminimum=9.0.0\n")
            kotlinx.coroutines.runBlocking { DeskUpdate.check() }
            onNodeWithText("Download Tern 9.0.0").assertExists()
        } finally {
            // The property and DeskUpdate.state are both process-wide, so they are reset here, or
            // later tests would see this feed.
            System.setProperty("tern.updates", "file:target/no-feed")
            DeskUpdate.state.value = null
        }
    }
}
