// Stand-in for the chat relay and the call SFU, which cannot be had here: a WebSocket server on
// loopback that keeps each room's events in memory, hands a joiner the room an invite code names,
// forwards new events to the room's other clients, and carries call signals and video frames.
// Start: mvn -q exec:java -Dexec.mainClass=RelayKt -Dexec.args=PORT

import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class Relay(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val rooms = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val subs = HashMap<WebSocket, MutableSet<String>>()
    private val members = HashMap<WebSocket, String>()

    init {
        isReuseAddr = true
    }

    /** Keeps the events not held yet and sends them to the room's other clients. */
    private fun merge(room: String, events: JSONArray, from: WebSocket) {
        val held = rooms.getOrPut(room) { LinkedHashMap() }
        val fresh = JSONArray()
        events.forEach { val e = it as JSONObject; if (held.putIfAbsent(e.getString("id"), e) == null) fresh.put(e) }
        if (!fresh.isEmpty) forward(room, JSONObject().put("op", "events").put("room", room).put("events", fresh), from)
    }

    private fun forward(room: String, o: JSONObject, from: WebSocket) {
        val to = o.optString("to").ifEmpty { null }
        subs.filter { (c, r) -> c != from && room in r && (to == null || members[c] == to) }.keys.forEach {
            runCatching { it.send(o.toString()) }
        }
    }

    // One lock of its own: stop() holds the server's monitor while it waits for onClose.
    override fun onMessage(conn: WebSocket, message: String) = synchronized(rooms) {
        val o = JSONObject(message)
        val room = o.optString("room")
        when (o.getString("op")) {
            "hello" -> members[conn] = o.getString("member")
            "sub" -> {
                subs.getOrPut(conn) { HashSet() } += room
                merge(room, o.getJSONArray("events"), conn)
                conn.send(JSONObject().put("op", "events").put("room", room).put("events", JSONArray(rooms[room]!!.values)).toString())
            }
            "events" -> merge(room, o.getJSONArray("events"), conn)
            "find" -> {
                val found = rooms.entries.firstOrNull { (_, events) ->
                    events.values.any { it.getString("type") == "created" && it.getString("code") == o.getString("code") }
                }
                conn.send(JSONObject().put("op", "found").put("req", o.getString("req")).put("room", found?.key ?: "")
                    .put("events", JSONArray(found?.value?.values ?: emptyList<JSONObject>())).toString())
            }
            else -> forward(room, o, conn)
        }
        Unit
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(rooms) {
        subs.remove(conn); members.remove(conn); Unit
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake?) {}
    override fun onError(conn: WebSocket?, ex: Exception?) {}
    override fun onStart() {}
}

fun main(args: Array<String>) {
    val relay = Relay(args.firstOrNull()?.toInt() ?: 8765)
    println("relay on ws://127.0.0.1:${relay.port}")
    relay.run()
}
