/*
 * Runs calls end to end between clients that share a room: each test builds the room, drives calls
 * only through deskCall inputs and reads results from callSnapshot. Every check polls with
 * eventually, because joins and call signals cross the relay and arrive later.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uniffi.tern_mobile.CallInput
import uniffi.tern_mobile.CallNotice
import uniffi.tern_mobile.CallPhase
import uniffi.tern_mobile.TernClient

class CallTest : WithRelay() {
    /** A room of the first client's that the others joined, every client's calls started. */
    private fun room(vararg clients: TernClient): String {
        // The owner's only room, so single() picks it and its invite code.
        val room = clients[0].createSpace("Lobby").spaceId
        val code = clients[0].spaces().single().inviteCode
        // Each join is retried until it succeeds, since joinSpace throws while the relay is not
        // yet connected. The blank name makes each client join under its display name.
        clients.drop(1).forEach { c -> eventually("the join") { runCatching { c.joinSpace("", code) }.isSuccess } }
        // Waits until each client's replay holds every member, because the joined events reach the
        // others only through sync.
        clients.forEach { c -> c.deskCallsStart(); eventually("all members") { c.memberList(room).size == clients.size } }
        return room
    }

    private fun TernClient.phase() = callSnapshot().phase

    @Test
    fun `a call rings, is accepted, carries the camera's frames and hangs up on both sides`() {
        val ann = client("Ann")
        val bob = client("Bob")
        val room = room(ann, bob)
        ann.deskCall(CallInput.PlaceCall(room, null, false))
        // Checks both ends: Bob rings and Ann sees that the far side is ringing.
        eventually("Bob's ringing") { bob.phase() == CallPhase.RINGING && ann.callSnapshot().remoteRinging }
        assertEquals("Ann", bob.callSnapshot().peerName)
        bob.deskCall(CallInput.Accept)
        eventually("both active") { ann.phase() == CallPhase.ACTIVE && bob.callSnapshot().participants.isNotEmpty() }
        assertTrue(ann.callSnapshot().startedAtMs > 0)
        ann.deskCall(CallInput.SwitchToVideo)
        // The identity card's pubkey is the member id, which is the key frames are looked up by.
        val annId = ann.myIdentityCard().pubkey
        eventually("Ann's camera at Bob's") { bob.callSnapshot().remoteVideo && bob.deskVideoFrame(annId, 0u) != null }
        // Asks for frames after sequence 0 to get the first one, then after its seq to prove newer
        // frames keep coming.
        val first = bob.deskVideoFrame(annId, 0u)!!
        eventually("a newer frame") { bob.deskVideoFrame(annId, first.seq) != null }
        ann.deskCall(CallInput.HangUp)
        eventually("Bob's end") { bob.phase() == CallPhase.IDLE }
    }

    @Test
    fun `declined and unanswered calls end with their notice, which Dismiss clears`() {
        val ann = client("Ann")
        val bob = client("Bob")
        val room = room(ann, bob)
        ann.deskCall(CallInput.PlaceCall(room, "Bob", false))
        eventually("Bob's ringing") { bob.phase() == CallPhase.RINGING }
        bob.deskCall(CallInput.Decline)
        eventually("the decline") { ann.callSnapshot().notice == CallNotice.DECLINED }
        ann.deskCall(CallInput.DismissNotice)
        assertEquals(CallNotice.NONE, ann.callSnapshot().notice)
        // Shortens Ann's ring timeout to 300 ms, so the unanswered call ends quickly.
        ann.calls.ringTimeoutMs = 300
        ann.deskCall(CallInput.PlaceCall(room, "Bob", true))
        eventually("no answer") { ann.callSnapshot().notice == CallNotice.NO_ANSWER }
        eventually("Bob's ring stops") { bob.phase() == CallPhase.IDLE }
    }

    @Test
    fun `a member in a call is busy, and an added person joins the call`() {
        val ann = client("Ann")
        val bob = client("Bob")
        val cat = client("Cat")
        val room = room(ann, bob, cat)
        ann.deskCall(CallInput.PlaceCall(room, "Bob", false))
        eventually("Bob's ringing") { bob.phase() == CallPhase.RINGING }
        bob.deskCall(CallInput.Accept)
        eventually("Ann's call") { ann.phase() == CallPhase.ACTIVE }
        // Bob is already on Ann's call, so Cat's call must meet a busy callee.
        cat.deskCall(CallInput.PlaceCall(room, "Bob", false))
        eventually("Cat told Bob is busy") { cat.callSnapshot().notice == CallNotice.THEY_WERE_BUSY }
        assertEquals(CallNotice.MISSED_WHILE_BUSY, bob.callSnapshot().notice)
        ann.deskCall(CallInput.AddPerson("Cat"))
        eventually("Cat's ringing") { cat.phase() == CallPhase.RINGING }
        cat.deskCall(CallInput.Accept)
        eventually("three on the call") {
            // Each of the three sees the other two as participants.
            listOf(ann, bob, cat).all { it.callSnapshot().participants.size == 2 }
        }
        ann.deskCall(CallInput.HangUp)
        bob.deskCall(CallInput.HangUp)
        eventually("Bob's missed call shows once idle") { bob.phase() == CallPhase.IDLE && cat.phase() == CallPhase.IDLE }
        // The missed-while-busy notice is still there after Bob's call ends.
        assertEquals(CallNotice.MISSED_WHILE_BUSY, bob.callSnapshot().notice)
    }
}
