package uniffi.tern_mobile

import org.json.JSONObject

/** The call engine: one call at a time, its signals carried by the relay. */
internal class CallEngine(private val client: TernClient) {
    fun start(): Boolean = true
    fun snapshot(): CallSnapshot = CallSnapshot()
    fun apply(input: CallInput) {}
    fun frame(identity: String, afterSeq: ULong): DeskFrame? = null
    fun receive(o: JSONObject) {}
}
