/*
 * Tests the core on local files with no relay. Each client gets its own temp dir, and copyRoom
 * gives a second member the same room by copying its file, because a client loads room files only
 * when it is built. Restarts are simulated by building a new client on the same dir.
 */
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uniffi.tern_mobile.TernClient
import uniffi.tern_mobile.TernException

fun tempDir(): String = Files.createTempDirectory("tern-test").toString()

/** A second member holding a copy of the room in [fromDir], as if it had synced. */
fun copyRoom(fromDir: String, spaceId: String, name: String): TernClient {
    val dir = tempDir()
    // The copy is made before the client exists, since TernClient reads room files only at
    // construction; File.copyTo creates the missing spaces dir.
    File(fromDir, "spaces/$spaceId.jsonl").copyTo(File(dir, "spaces/$spaceId.jsonl"))
    // setup gives the copy a new identity of its own.
    return TernClient(dir).apply { setup(name) }
}

class CoreTest {
    @Test
    fun `smoke round trip prints SMOKE_OK`() {
        val out = java.io.ByteArrayOutputStream()
        val was = System.out
        // Captures standard output for the smoke run and restores it in finally, even if main
        // throws.
        System.setOut(java.io.PrintStream(out))
        try { main(arrayOf("--smoke")) } finally { System.setOut(was) }
        assertTrue(out.toString().contains("SMOKE_OK"))
    }

    @Test
    fun `identity rooms and messages survive a restart`() {
        val dir = tempDir()
        val c = TernClient(dir)
        assertFalse(c.isConfigured())
        assertThrows<TernException.NotConfigured> { c.createSpace("x") }
        // A name of only spaces counts as blank and is refused.
        assertThrows<TernException> { c.setup("  ") }
        c.setup("Ann")
        val room = c.createSpace("Lobby")
        c.sendMessage(room.spaceId, "hi")
        // A second client on the same dir must read both the identity and the room back from disk.
        val again = TernClient(dir)
        assertTrue(again.isConfigured())
        assertEquals("Ann", again.displayName())
        assertEquals(listOf("Lobby"), again.spaces().map { it.name })
        assertEquals(listOf("hi"), again.channelMessages(room.spaceId, room.channelId).map { it.body })
    }

    @Test
    fun `reactions toggle per member, edits are the author's alone`() {
        val dir = tempDir()
        val ann = TernClient(dir).apply { setup("Ann") }
        val room = ann.createSpace("R")
        val m = ann.sendMessageIn(room.spaceId, room.channelId, "first")
        ann.toggleReactionIn(room.spaceId, room.channelId, m.id, "👍")
        // Ann's reaction is in the copied file, so Bob's replay already holds it.
        val bob = copyRoom(dir, room.spaceId, "Bob")
        // Bob's toggles stay in Bob's dir, as there is no relay: adding makes 2, and toggling
        // again makes 1.
        bob.toggleReactionIn(room.spaceId, room.channelId, m.id, "👍")
        assertEquals(2, bob.channelMessages(room.spaceId, room.channelId)[0].reactions[0].count)
        bob.toggleReactionIn(room.spaceId, room.channelId, m.id, "👍")
        assertEquals(1, bob.channelMessages(room.spaceId, room.channelId)[0].reactions[0].count)
        assertThrows<TernException.NotAllowed> { bob.editMessageIn(room.spaceId, room.channelId, m.id, "mine now") }
        ann.editMessageIn(room.spaceId, room.channelId, m.id, "fixed")
        val edited = ann.channelMessages(room.spaceId, room.channelId)[0]
        assertEquals("fixed", edited.body)
        assertTrue(edited.edited)
    }

    @Test
    fun `unknown rooms, channels and messages are refused`() {
        val c = TernClient(tempDir()).apply { setup("Ann") }
        val room = c.createSpace("R")
        assertThrows<TernException.UnknownSpace> { c.sendMessage("nope", "x") }
        assertThrows<TernException.UnknownChannel> { c.sendMessageIn(room.spaceId, "nope", "x") }
        // An unknown reply target fails in Room.message with Core, not a more specific type.
        assertThrows<TernException.Core> { c.sendReplyIn(room.spaceId, room.channelId, "x", "nope") }
        assertThrows<TernException.UnknownSpace> { c.resetRoomKeys("nope") }
        // An unknown thread root gives null rather than an exception.
        assertNull(c.threadLatest(room.spaceId, room.channelId, "nope", 10u))
    }

    @Test
    fun `thread replies stay out of the channel and count on the root`() {
        val c = TernClient(tempDir()).apply { setup("Ann") }
        val room = c.createSpace("R")
        val root = c.sendMessage(room.spaceId, "root")
        c.sendThreadReply(room.spaceId, room.channelId, root.id, "one", null)
        c.sendThreadReply(room.spaceId, room.channelId, root.id, "two", null)
        assertEquals(listOf("root"), c.channelMessages(room.spaceId, room.channelId).map { it.body })
        // Two replies stay out of the channel list but count on their root.
        assertEquals(2, c.channelMessages(room.spaceId, room.channelId)[0].replyCount)
        assertEquals(listOf("one", "two"), c.threadLatest(room.spaceId, room.channelId, root.id, 10u)!!.replies.map { it.body })
    }

    @Test
    fun `statuses older than a day leave the list`() {
        val dir = tempDir()
        val c = TernClient(dir).apply { setup("Ann") }
        val room = c.createSpace("R")
        c.postTextStatus(room.spaceId, "now", "#000", "sans")
        // A status from 25 hours ago, written straight into the room file and then loaded by a
        // fresh client, falls outside the 24-hour window.
        val old = org.json.JSONObject().put("id", "old1").put("type", "status").put("by", "x").put("name", "X")
            .put("at", System.currentTimeMillis() - 25 * 3_600_000L).put("text", "old").put("background", "#000").put("font", "sans")
        File(dir, "spaces/${room.spaceId}.jsonl").appendText("$old\n")
        assertEquals(listOf("now"), TernClient(dir).activeStatuses(room.spaceId).map { it.text })
    }

    @Test
    fun `update feed versions compare by number`() {
        assertTrue(DeskUpdate.newer("0.10.0", "0.9.1"))
        // Versions that differ only in a trailing zero part must not count as newer.
        assertFalse(DeskUpdate.newer("0.1", "0.1.0"))
    }
}
