package uniffi.tern_mobile

import java.util.Base64
import org.json.JSONObject

/**
 * The call engine: one call at a time. Its signals and video frames pass between the members of the
 * room through the relay, which stands in for the SFU; a signal with a `to` goes to that member
 * alone, the others to everyone in the room, who act on it when it names their call.
 */
internal class CallEngine(private val client: TernClient) {
    /** How long a call rings before it ends with NO_ANSWER. */
    internal var ringTimeoutMs = 30_000L
    private var s = CallSnapshot()
    private var callId = ""
    private var inviter = ""
    private val ringing = HashSet<String>()
    private var ringAt = 0L
    private var seq = 0L
    private var speaking = false
    private val frames = HashMap<String, DeskFrame>()
    private var started = false

    fun start(): Boolean {
        synchronized(this) { if (started) return true; started = true }
        Thread({ while (true) { tick(); Thread.sleep(100) } }, "tern-calls").apply { isDaemon = true }.start()
        return true
    }

    @Synchronized
    fun snapshot(): CallSnapshot = s

    @Synchronized
    fun frame(identity: String, afterSeq: ULong): DeskFrame? = frames[identity]?.takeIf { it.seq > afterSeq }

    private fun send(kind: String, to: String?, room: String = s.spaceId, call: String = callId) {
        val o = JSONObject().put("op", "call").put("room", room).put("callId", call).put("kind", kind)
            .put("from", client.me()).put("name", client.displayName()).put("video", s.cameraOn).put("speaking", speaking)
        client.signal(if (to == null) o else o.put("to", to))
    }

    /** Back to idle; a notice still waiting (a call missed while busy) stays unless another is given. */
    private fun end(notice: CallNotice = s.notice, peer: String = s.noticePeer) {
        s = CallSnapshot(notice = notice, noticePeer = peer)
        callId = ""; inviter = ""; ringing.clear(); frames.clear()
    }

    private fun others(spaceId: String, member: String?) = client.memberList(spaceId)
        .filter { !it.isMe && (member == null || it.name == member || it.identity == member) }

    private fun participant(o: JSONObject) {
        val p = CallParticipant(o.getString("from"), o.getString("name"), o.getBoolean("video"), o.getBoolean("speaking"))
        val list = s.participants.filter { it.identity != p.identity } + p
        s = s.copy(participants = list, remoteVideo = list.any { it.videoOn })
    }

    @Synchronized
    fun apply(input: CallInput) {
        when (input) {
            is CallInput.PlaceCall -> {
                if (s.phase != CallPhase.IDLE) throw TernException.Core("already in a call")
                val targets = others(input.spaceId, input.member)
                if (targets.isEmpty()) throw TernException.Core("nobody to call")
                callId = java.util.UUID.randomUUID().toString(); ringAt = System.currentTimeMillis()
                ringing += targets.map { it.identity }
                val room = client.spaces().first { it.id == input.spaceId }.name
                s = CallSnapshot(CallPhase.DIALING, input.spaceId, targets.singleOrNull()?.name ?: room,
                    isVideo = input.video, cameraOn = input.video, sfu = true)
                targets.forEach { send("ring", it.identity) }
            }
            CallInput.Accept -> if (s.phase == CallPhase.RINGING) {
                s = s.copy(phase = CallPhase.ACTIVE, startedAtMs = System.currentTimeMillis(), cameraOn = s.isVideo)
                send("accept", null)
            }
            CallInput.Decline -> if (s.phase == CallPhase.RINGING) { send("decline", inviter); end() }
            CallInput.HangUp -> if (s.phase != CallPhase.IDLE) { send("hangup", null); end() }
            CallInput.ToggleMute -> s = s.copy(muted = !s.muted)
            CallInput.ToggleCamera -> { s = s.copy(cameraOn = !s.cameraOn); send("media", null) }
            CallInput.SwitchToVideo -> { s = s.copy(isVideo = true, cameraOn = true); send("media", null) }
            is CallInput.AddPerson -> if (s.phase == CallPhase.ACTIVE) others(s.spaceId, input.member).forEach {
                ringing += it.identity; ringAt = System.currentTimeMillis(); send("ring", it.identity)
            }
            is CallInput.SetMinimized -> s = s.copy(minimized = input.minimized)
            CallInput.DismissNotice -> s = s.copy(notice = CallNotice.NONE, noticePeer = "")
            else -> throw TernException.Core("not available on desktop")
        }
    }

    @Synchronized
    fun receive(o: JSONObject) {
        val from = o.getString("from")
        val id = o.getString("callId")
        if (o.getString("op") == "frame") {
            if (id == callId && s.phase == CallPhase.ACTIVE) {
                frames[from] = DeskFrame(o.getLong("seq").toULong(), o.getInt("w"), o.getInt("h"), Base64.getDecoder().decode(o.getString("data")))
            }
            return
        }
        val kind = o.getString("kind")
        if (kind == "ring") {
            if (s.phase != CallPhase.IDLE) {
                send("busy", from, o.getString("room"), id)
                s = s.copy(notice = CallNotice.MISSED_WHILE_BUSY, noticePeer = o.getString("name"))
            } else {
                callId = id; inviter = from; ringAt = System.currentTimeMillis()
                s = CallSnapshot(CallPhase.RINGING, o.getString("room"), o.getString("name"), isVideo = o.getBoolean("video"), sfu = true)
                send("ringing", from)
            }
            return
        }
        if (id != callId) return
        val inCall = s.phase == CallPhase.ACTIVE || s.phase == CallPhase.DIALING
        when (kind) {
            "ringing" -> s = s.copy(remoteRinging = true)
            "accept" -> if (inCall) {
                ringing -= from; participant(o)
                if (s.phase == CallPhase.DIALING) s = s.copy(phase = CallPhase.ACTIVE, startedAtMs = System.currentTimeMillis())
                if (s.phase == CallPhase.ACTIVE) send("here", from)
            }
            "here" -> participant(o)
            "media" -> if (s.participants.any { it.identity == from }) participant(o)
            "decline", "busy" -> {
                ringing -= from
                if (s.phase == CallPhase.DIALING && ringing.isEmpty()) {
                    end(if (kind == "busy") CallNotice.THEY_WERE_BUSY else CallNotice.DECLINED, o.getString("name"))
                }
            }
            "hangup" -> if (s.phase == CallPhase.RINGING && from == inviter) end() else {
                ringing -= from
                val left = s.participants.filter { it.identity != from }
                s = s.copy(participants = left, remoteVideo = left.any { it.videoOn })
                if (s.phase == CallPhase.ACTIVE && left.isEmpty()) end()
            }
        }
    }

    /** Every 100 ms: the ring's time limit, the microphone's level, and the camera's next frame. */
    @Synchronized
    private fun tick() {
        val late = ringing.isNotEmpty() && System.currentTimeMillis() - ringAt > ringTimeoutMs
        if (late && s.phase == CallPhase.DIALING) { send("hangup", null); end(CallNotice.NO_ANSWER, s.peerName) }
        if (late && s.phase == CallPhase.ACTIVE) ringing.clear()
        if (s.phase == CallPhase.RINGING && System.currentTimeMillis() - ringAt > ringTimeoutMs + 5_000) end()
        if (s.phase != CallPhase.ACTIVE) return
        val now = !s.muted && Microphone.level() > 0.05f
        if (now != speaking) { speaking = now; send("media", null) }
        if (!s.cameraOn) return
        val f = DeskFrame((++seq).toULong(), Camera.WIDTH, Camera.HEIGHT, Camera.capture(seq))
        frames["me"] = f
        client.signal(JSONObject().put("op", "frame").put("room", s.spaceId).put("callId", callId).put("from", client.me())
            .put("seq", seq).put("w", f.width).put("h", f.height).put("data", Base64.getEncoder().encodeToString(f.rgba)))
    }
}
