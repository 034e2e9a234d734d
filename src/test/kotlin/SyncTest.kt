/*
 * Checks clients syncing through the loopback Relay. For each test, WithRelay starts a fresh relay
 * on a free port and stops it afterwards, and each client gets its own directory. eventually polls
 * until asynchronous delivery shows. The tests cover history on join, live messages both ways,
 * change callbacks, a relay restart on the same port, and refused or repeated joins.
 */
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uniffi.tern_mobile.SpaceObserver
import uniffi.tern_mobile.TernClient
import uniffi.tern_mobile.TernException

/**
 * Polls every 50 ms for up to 10 seconds. After that, check throws an IllegalStateException naming
 * what, which fails the test.
 */
fun eventually(what: String, check: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!check()) {
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** A relay stand-in on a free loopback port, and configured clients synced through it. */
open class WithRelay {
    /**
     * Port 0 lets the system pick a free port, which relay.port reports only once bound, so port
     * waits for it. relay is a var so a test can swap in a restarted one for stop() to close.
     */
    var relay = Relay(0).apply { start() }
    val port: Int = run { eventually("the relay") { relay.port != 0 }; relay.port }

    fun client(name: String) = TernClient(tempDir()).apply {
        setup(name)
        startSync("ws://127.0.0.1:$port")
    }

    @AfterEach
    fun stop() = relay.stop()
}

class SyncTest : WithRelay() {
    @Test
    fun `a joiner gets the history, messages flow both ways live, also after the relay restarts`() {
        val ann = client("Ann")
        val bob = client("Bob")
        val told = mutableListOf<String>()
        ann.subscribe(object : SpaceObserver {
            override fun onSpaceChanged(spaceId: String) { synchronized(told) { told += spaceId } }
        })
        val room = ann.createSpace("Lobby")
        ann.sendMessage(room.spaceId, "history")
        // The sleep gives the relay time to hold the room before Bob looks up its invite code.
        Thread.sleep(300)
        assertEquals(room.spaceId, bob.joinSpace("Bob", ann.spaces().single().inviteCode))
        assertEquals(listOf("history"), bob.channelMessages(room.spaceId, room.channelId).map { it.body })
        assertEquals(listOf("Ann", "Bob"), bob.memberList(room.spaceId).map { it.name })
        bob.sendMessage(room.spaceId, "hi Ann")
        eventually("Bob's message at Ann's") { ann.channelMessages(room.spaceId, room.channelId).any { it.body == "hi Ann" } }
        // told is written from the observer's callback and read here, so both sides lock it.
        assertTrue(synchronized(told) { room.spaceId in told })
        eventually("Bob in Ann's member list") { ann.memberList(room.spaceId).size == 2 }

        relay.stop()
        // startSync was given this port, so the new relay binds the same one, and the sleep gives
        // the clients time to reach it again.
        relay = Relay(port).apply { start() }
        Thread.sleep(500)
        ann.sendMessage(room.spaceId, "still here")
        eventually("a message after the restart") { bob.channelMessages(room.spaceId, room.channelId).any { it.body == "still here" } }
    }

    @Test
    fun `spent, expired and unknown codes are refused, and a member cannot join twice`() {
        val ann = client("Ann")
        val bob = client("Bob")
        val cat = client("Cat")
        val room = ann.createSpace("Lobby")
        ann.setInviteRules(room.spaceId, 0, true)
        val code = ann.spaces().single().inviteCode
        // The join is retried until the relay holds the room. Its first success is Bob's join,
        // after which the same code is refused to Cat.
        eventually("the relay to hold the room") { runCatching { bob.joinSpace("Bob", code) }.isSuccess }
        assertThrows<TernException.AlreadyJoined> { bob.joinSpace("Bob", code) }
        Thread.sleep(300)
        assertThrows<TernException.BadInviteCode> { cat.joinSpace("Cat", code) }
        ann.setInviteRules(room.spaceId, 1, false)
        Thread.sleep(300)
        assertThrows<TernException.BadInviteCode> { cat.joinSpace("Cat", code) }
        assertThrows<TernException.BadInviteCode> { cat.joinSpace("Cat", "NOSUCHCODE") }
    }
}
