/*
 * Bridges the Rust call backend to Compose. start checks availability, brings the backend up, then
 * loops on a background coroutine every 250 ms to read the call snapshot, publish it as observable
 * state and drive a synthesized ringer. UI buttons call the intent methods; each sends one
 * CallInput to the client and returns any failure as a Result instead of throwing. Desk.start must
 * have set the client before any of this runs. The ringer plays on its own daemon thread,
 * coordinated through the volatile ringing flag and the ringer reference.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uniffi.tern_mobile.CallInput
import uniffi.tern_mobile.CallPhase
import uniffi.tern_mobile.CallSnapshot

/// The call dock. Rust owns setup and the call lifecycle; Compose observes one
/// snapshot and turns user intent (buttons in the UI) into actions.
object DeskCalls {
    var available by mutableStateOf(false)
        private set
    var snapshot by mutableStateOf<CallSnapshot?>(null)
        internal set
    var diagnostics by mutableStateOf<List<String>>(emptyList())
        private set
    private var started = false

    /// One-time start: availability + backend bring-up; then polls the call
    /// snapshot every 250 ms and feeds the ringer.
    fun start() {
        // A second call returns here, so only one polling loop is launched.
        if (started) return
        started = true
        available = runCatching { Desk.client.deskCallsAvailable() }.getOrDefault(false)
        // A backend that reports available but fails to start is shown as unavailable.
        if (available) runCatching { Desk.client.deskCallsStart() }.onFailure { available = false }
        CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                val s = runCatching { Desk.client.callSnapshot() }.getOrNull()
                // A failed read yields null, which leaves the last published snapshot in place.
                if (s != null && s != snapshot) snapshot = s
                // Runs even when the read failed; a null snapshot means no ringing, so a running
                // ringer is told to stop.
                sound(s)
                delay(250)
            }
        }
    }

    fun refreshDiagnostics() {
        diagnostics = runCatching { Desk.client.callDiagnostics() }.getOrDefault(emptyList())
    }

    /**
     * Wraps any exception from the client in a failed Result, so every intent below returns
     * Result<Unit> rather than throwing.
     */
    private fun send(i: CallInput): Result<Unit> =
        runCatching { Desk.client.deskCall(i) }

    // --- Intents ---
    fun place(spaceId: String, member: String?, video: Boolean) =
        send(CallInput.PlaceCall(spaceId, member, video))
    fun acceptCall() = send(CallInput.Accept)
    fun declineCall() = send(CallInput.Decline)
    fun hangUp() = send(CallInput.HangUp)
    fun toggleMute() = send(CallInput.ToggleMute)
    fun toggleCamera() = send(CallInput.ToggleCamera)
    fun switchToVideo() = send(CallInput.SwitchToVideo)
    fun addPerson(member: String) = send(CallInput.AddPerson(member))
    fun minimize(min: Boolean = true) = send(CallInput.SetMinimized(min))
    fun restore() = minimize(false)
    fun dismissNotice() = send(CallInput.DismissNotice)
    fun rejoin(spaceId: String) = send(CallInput.RejoinCall(spaceId))
    fun joinRoomAudio(spaceId: String, roomId: String) =
        send(CallInput.JoinRoomAudio(spaceId, roomId))
    fun setRoomPresence(roomId: String, inside: Boolean) =
        send(CallInput.SetRoomPresence(roomId, inside))

    /// Newest preview frame for an identity, if it advanced past `afterSeq`.
    /// `null` means no new frame or a failed read.
    fun frame(identity: String, afterSeq: ULong): uniffi.tern_mobile.DeskFrame? =
        runCatching { Desk.client.deskVideoFrame(identity, afterSeq) }.getOrNull()

    @Volatile
    private var ringing = false
    @Volatile
    private var ringer: Thread? = null
    private fun sound(s: CallSnapshot?) {
        val want = s != null && !s.isRoom &&
            (s.phase == CallPhase.RINGING || (s.phase == CallPhase.DIALING && s.remoteRinging))
        // Acts only on transitions; the ringer thread ends by itself once this turns false or a newer
        // ringer replaces it.
        if (want == ringing) return
        // Set before the new thread starts, so its loop condition already holds when it begins.
        ringing = want
        if (want) {
            // want is true only when s is non-null, so the assertion cannot fail here.
            val incoming = s!!.phase == CallPhase.RINGING
            val t = Thread({ tone(incoming) }, "tern-ringer").apply { isDaemon = true }
            ringer = t; t.start()
        }
    }

    // Synthesized ringing via JavaSound.
    private fun tone(incoming: Boolean) {
        val rate = 48_000f
        val fmt = javax.sound.sampled.AudioFormat(rate, 16, 1, true, false)
        val line: javax.sound.sampled.SourceDataLine = runCatching {
            val l = javax.sound.sampled.AudioSystem.getSourceDataLine(fmt)
            // 9600 bytes is 4800 16-bit mono samples, which is 100 ms at 48 kHz.
            l.open(fmt, 9600); l.start(); l
        }.getOrNull() ?: return
        try {
            val pattern = if (incoming)
                // 400 on/200 off/400 on/2 s silence.
                listOf(400 to true, 200 to false, 400 to true, 2000 to false)
            else listOf(1000 to true, 3000 to false)
            var phase = 0.0
            val f1 = if (incoming) 440.0 else 425.0
            val f2 = if (incoming) 480.0 else 0.0
            // Ends when ringing turns false or when a newer ringer thread has replaced this one in
            // ringer.
            while (ringing && ringer === Thread.currentThread()) {
                for ((ms, on) in pattern) {
                    if (!ringing || ringer !== Thread.currentThread()) break
                    // For example, 400 ms gives 48000 × 400 / 1000 = 19200 samples, which is a
                    // 38400-byte buffer.
                    val n = (rate * ms / 1000).toInt()
                    val buf = ByteArray(n * 2)
                    for (i in 0 until n) {
                        val v = if (!on) 0 else {
                            // Scaling phase by f2/f1 gives a second sine at f2. The sum stays
                            // within ±2, so v stays within ±10000 and fits in 16 bits.
                            val s = sin(phase) + if (f2 > 0) sin(phase * f2 / f1) else 0.0
                            (s * 5000).toInt()
                        }
                        // Advances during silent segments too, so the wave keeps a continuous
                        // phase from one segment to the next.
                        phase += 2 * Math.PI * f1 / rate
                        // Low byte first, which matches the little-endian format declared above.
                        buf[2 * i] = (v and 0xff).toByte()
                        buf[2 * i + 1] = ((v shr 8) and 0xff).toByte()
                    }
                    line.write(buf, 0, buf.size)
                }
            }
        } finally {
            // drain lets buffered samples finish playing before the line is stopped and closed.
            runCatching { line.drain(); line.stop(); line.close() }
        }
    }
}
