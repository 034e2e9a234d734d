/*
 * Keeps each room as an append-only list of events and rebuilds every view from it. At
 * construction TernClient loads each room's file, and every write goes through append: it stamps
 * the event, stores it in memory and on disk, and pushes it to the relay. Reads replay the room's
 * events in eventOrder into a fresh Room, so no view outlives the call that built it. One
 * WebSocket carries sync: on open it sends hello and resubscribes every room. Incoming batches
 * merge through store and notify observers, and find answers complete the futures joinSpace waits
 * on. Interface members not overridden here fall through to the refusing proxy and throw.
 */
package uniffi.tern_mobile

import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.enums.ReadyState
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONObject

/** Every member that no job calls refuses from here. */
private val refusing = Proxy.newProxyInstance(
    TernClientInterface::class.java.classLoader,
    arrayOf(TernClientInterface::class.java),
) { _, method, _ -> throw TernException.Core("${method.name} is not available on desktop") } as TernClientInterface

/**
 * The UUID's 32 hex digits without dashes, cut to the first 16, so ids are 16 lowercase hex
 * characters.
 */
private fun newId() = UUID.randomUUID().toString().replace("-", "").take(16)

/**
 * 24 × 60 × 60 × 1000 ms; activeStatuses uses it as the window for listing statuses.
 */
private const val DAY_MS = 86_400_000L

/** The order a room's events are applied in: by time, then by id where two share a time. */
private val eventOrder = compareBy<JSONObject>({ it.getLong("at") }, { it.getString("id") })

/**
 * The core. A room is its list of events, kept one JSON line each in `spaces/<id>.jsonl` under the
 * data dir; every view is rebuilt from them, and sync sends the same events through the relay.
 */
class TernClient(dataDir: String) : TernClientInterface by refusing {
    // Creates the data dir and any missing parents before the files below are placed in it.
    private val dir = File(dataDir).apply { mkdirs() }
    // Holds one JSON object with this member's id and name, written only by setup.
    private val idFile = File(dir, "identity.json")
    // One file per room, named by the room id; the name is the only place the id is kept on disk.
    private val spacesDir = File(dir, "spaces").apply { mkdirs() }
    // Stays null until setup. It is volatile because WebSocket callbacks read it through me() on
    // the socket's own thread.
    @Volatile private var identity: JSONObject? = idFile.takeIf { it.exists() }?.let { JSONObject(it.readText()) }
    // Maps each room id to its events in arrival order, not time order. The logs lock guards both
    // this map and the writes to the room files.
    private val logs = HashMap<String, MutableList<JSONObject>>()
    private val observers = mutableListOf<SpaceObserver>()
    // Internal, so the tests in this module can set the engine's ring timeout directly.
    internal val calls = CallEngine(this)

    init {
        // Loads every room file present at construction; a file added later is seen only by a new
        // client or by load.
        spacesDir.listFiles { f -> f.name.endsWith(".jsonl") }?.forEach { load(it.name.removeSuffix(".jsonl")) }
    }

    // Replaces the in-memory list with the file's contents, skipping blank lines; org.json throws
    // on a malformed line.
    private fun load(spaceId: String) = synchronized(logs) {
        logs[spaceId] = File(spacesDir, "$spaceId.jsonl").readLines().filter { it.isNotBlank() }
            .map { JSONObject(it) }.toMutableList()
    }

    // Every write path calls me() through append, so nothing is written before setup.
    internal fun me(): String = identity?.getString("id") ?: throw TernException.NotConfigured("set up a display name first")
    private fun myName(): String = identity?.getString("name") ?: throw TernException.NotConfigured("set up a display name first")

    // Returns a copy, so callers iterate without holding the lock.
    internal fun spaceIds(): List<String> = synchronized(logs) { logs.keys.toList() }

    /** The room's events in order; UnknownSpace for a room this client does not hold. */
    internal fun log(spaceId: String): List<JSONObject> = synchronized(logs) {
        // Sorts a copy on every read. Events from the relay can arrive after later local ones, so
        // sorting gives every client the same replay order. For example, events at 5/"b" and 5/"a"
        // replay as "a" then "b".
        logs[spaceId]?.sortedWith(eventOrder)
    } ?: throw TernException.UnknownSpace("no room $spaceId")

    // Replays the whole log on every call. Two calls can disagree if sync stored events between
    // them.
    private fun room(spaceId: String) = Room(spaceId, log(spaceId), me())

    /** Adds events not held yet, to memory and disk; true when any was new. */
    private fun store(spaceId: String, events: List<JSONObject>): Boolean = synchronized(logs) {
        // Creates the room when absent. This is how joinSpace's first store adds a new room.
        val log = logs.getOrPut(spaceId) { mutableListOf() }
        // Ids already held, used to drop events the relay or a rejoin sends again.
        val have = log.mapTo(HashSet()) { it.getString("id") }
        // HashSet.add returns false for an id already seen, so duplicates within one batch are
        // also kept once. Holding {a}, a batch [a, b, b] gives [b].
        val fresh = events.filter { have.add(it.getString("id")) }
        log += fresh
        // Appends only the new events, one JSON line each, so the file keeps the same arrival
        // order as memory. With none new, an empty string is appended and the file is unchanged.
        File(spacesDir, "$spaceId.jsonl").appendText(fresh.joinToString("") { "$it\n" })
        fresh.isNotEmpty()
    }

    /** Writes one event of this member's and sends it on; UnknownSpace for a room this client does not hold. */
    private fun append(spaceId: String, type: String, vararg fields: Pair<String, Any?>): JSONObject {
        // Later than every event this client holds of the room, so what it answers sorts after it.
        val last = synchronized(logs) {
            (logs[spaceId] ?: throw TernException.UnknownSpace("no room $spaceId")).maxOfOrNull { it.getLong("at") }
        } ?: 0L
        // Each event carries the author's id and display name as they are at writing. "at" is
        // never earlier than last + 1: with last at 1000 and the clock at 900, the event gets
        // 1001.
        val e = JSONObject().put("id", newId()).put("type", type).put("by", me()).put("name", myName())
            .put("at", maxOf(System.currentTimeMillis(), last + 1))
        // JSONObject.put removes the key for a null value, so a missing reply target leaves no
        // replyTo field.
        fields.forEach { (k, v) -> e.put(k, v) }
        // Stored before it is sent, so the local view has the event even with no relay.
        store(spaceId, listOf(e))
        // Does nothing before startSync. A failed send is swallowed, and the event still reaches
        // the relay later because every reconnect resubscribes each room with its full log.
        relay?.send(JSONObject().put("op", "events").put("room", spaceId).put("events", JSONArray().put(e)))
        return e
    }

    // Observers are copied under the lock and called outside it. Each call's exception is caught,
    // so one failing observer does not stop the rest.
    private fun changed(spaceId: String) = synchronized(observers) { observers.toList() }.forEach {
        runCatching { it.onSpaceChanged(spaceId) }
    }

    // --- identity -------------------------------------------------------------------------------

    override fun isConfigured(): Boolean = identity != null

    // Refuses a blank name and trims the rest. An existing id is kept, so renaming does not change
    // this member's identity in any room.
    override fun setup(displayName: String) {
        if (displayName.isBlank()) throw TernException.Core("a display name is needed")
        val id = JSONObject().put("id", identity?.getString("id") ?: newId()).put("name", displayName.trim())
        // The file is written before the field is set, so a failed write leaves the client
        // unconfigured.
        idFile.writeText(id.toString())
        identity = id
    }

    override fun displayName(): String = myName()

    override fun myIdentityCard(): IdentityCard = IdentityCard(me(), myName())

    override fun subscribe(observer: SpaceObserver) {
        synchronized(observers) { observers += observer }
    }

    // --- rooms and messages ---------------------------------------------------------------------

    override fun createSpace(name: String): SpaceCreated {
        // Room and first-channel ids are new random ids. The invite code is ten characters of a
        // third id, uppercased; joinSpace uppercases its input to match.
        val spaceId = newId()
        val channelId = newId()
        // An empty log is registered first because append refuses rooms it does not hold.
        synchronized(logs) { logs[spaceId] = mutableListOf() }
        append(spaceId, "created", "space" to name.trim().ifEmpty { "Room" }, "channel" to channelId,
            "code" to newId().take(10).uppercase())
        // Announces the new room to the relay; this does nothing when sync is not running.
        sub(spaceId)
        return SpaceCreated(spaceId, channelId)
    }

    // Newest activity first, using the last message's time, or the owner's join time when there
    // are no messages.
    override fun spaces(): List<SpaceView> = spaceIds().map { room(it).view() }.sortedByDescending { it.latestAt }

    override fun channels(spaceId: String): List<ChannelView> =
        room(spaceId).channels.map { (id, name) -> ChannelView(id, name) }

    override fun memberList(spaceId: String): List<MemberView> = room(spaceId).let { r ->
        r.members.map { (id, name) -> MemberView(id, name, r.role(id), id == r.me) }
    }

    // Top-level messages of every channel, in replay order; thread replies are left out.
    override fun messages(spaceId: String): List<MessageView> = room(spaceId).let { r ->
        r.messages.values.filter { it.threadRoot == null }.map { r.view(it) }
    }

    // r.channel throws UnknownChannel for a channel the room lacks, before any filtering.
    override fun channelMessages(spaceId: String, channelId: String): List<MessageView> =
        room(spaceId).let { r -> r.channel(channelId); r.messages.values.filter { it.channel == channelId && it.threadRoot == null }.map { r.view(it) } }

    override fun threadLatest(spaceId: String, channelId: String, rootMessageId: String, limit: UInt): ThreadView? {
        val r = room(spaceId)
        // An unknown root gives null without checking the channel. A known root in another channel
        // also gives null, while an unknown channel throws.
        val root = r.messages[rootMessageId]?.takeIf { it.channel == r.channel(channelId) } ?: return null
        // Keeps the last replies, oldest first: limit 2 with five replies returns the fourth and
        // fifth.
        val replies = r.messages.values.filter { it.threadRoot == rootMessageId }.takeLast(limit.toInt().coerceAtLeast(0))
        return ThreadView(r.view(root), replies.map { r.view(it) })
    }

    // Checks the channel and every message that a field names before writing anything. The view is
    // then read from a fresh replay, so fields such as replyCount reflect the stored event.
    private fun post(spaceId: String, channelId: String, body: String, vararg fields: Pair<String, Any?>): MessageView {
        val r = room(spaceId)
        r.channel(channelId)
        // Null targets are skipped. Each non-null one must be a held message, or r.message throws
        // Core.
        fields.forEach { (_, target) -> if (target != null) r.message(target as String) }
        val e = append(spaceId, "message", "channel" to channelId, "body" to body, *fields)
        return room(spaceId).let { it.view(it.message(e.getString("id"))) }
    }

    // Posts to the first channel, which is the one from "created", since only that event adds
    // channels and LinkedHashMap keeps insertion order.
    override fun sendMessage(spaceId: String, body: String): MessageView =
        post(spaceId, room(spaceId).channels.keys.first(), body)

    override fun sendMessageIn(spaceId: String, channelId: String, body: String) = post(spaceId, channelId, body)

    override fun sendReplyIn(spaceId: String, channelId: String, body: String, replyToMessageId: String) =
        post(spaceId, channelId, body, "replyTo" to replyToMessageId)

    override fun sendThreadReply(spaceId: String, channelId: String, rootMessageId: String, body: String, replyToMessageId: String?) =
        post(spaceId, channelId, body, "thread" to rootMessageId, "replyTo" to replyToMessageId)

    /** Checks the room, channel and message before an event that names a message. */
    private fun onMessage(spaceId: String, channelId: String, messageId: String, type: String, vararg fields: Pair<String, Any?>) {
        val r = room(spaceId)
        // The message must exist (Core otherwise) and lie in the named channel (UnknownChannel
        // otherwise).
        if (r.message(messageId).channel != r.channel(channelId)) throw TernException.UnknownChannel("message is not in $channelId")
        append(spaceId, type, "target" to messageId, *fields)
    }

    // The same event both adds and removes a reaction; replay flips this member's entry each time.
    override fun toggleReactionIn(spaceId: String, channelId: String, messageId: String, emoji: String) =
        onMessage(spaceId, channelId, messageId, "reaction", "emoji" to emoji)

    // Replay only ever sets pinned, so there is no event that unpins.
    override fun pinMessage(spaceId: String, channelId: String, messageId: String) =
        onMessage(spaceId, channelId, messageId, "pin")

    // Checked here for a clear error. Room also ignores edits whose author differs from the
    // message's, so such an event from elsewhere has no effect.
    override fun editMessageIn(spaceId: String, channelId: String, messageId: String, newBody: String) {
        if (room(spaceId).message(messageId).author != me()) throw TernException.NotAllowed("only the author can edit a message")
        onMessage(spaceId, channelId, messageId, "edit", "body" to newBody)
    }

    // --- room info ------------------------------------------------------------------------------

    override fun noteText(spaceId: String): String = room(spaceId).note

    override fun noteReplace(spaceId: String, text: String) {
        // Replay keeps the last note event, so each call replaces the whole text.
        append(spaceId, "note", "text" to text)
    }

    // A ttl of 0 means no expiry, because Room.expiresAt is 0 unless ttl > 0.
    override fun setInviteRules(spaceId: String, ttlMs: Long, oneUse: Boolean) {
        if (ttlMs < 0) throw TernException.Core("the expiry cannot be negative")
        append(spaceId, "rules", "ttl" to ttlMs, "oneUse" to oneUse)
    }

    /** Rebuilds this device's state of the room from its events on disk, and fetches them again. */
    override fun resetRoomKeys(spaceId: String) {
        // Called for its UnknownSpace check, so an unknown room fails before the reload.
        room(spaceId)
        // Rereads the file, dropping any in-memory state that is not on disk, then resends the
        // room to the relay.
        load(spaceId)
        sub(spaceId)
    }

    override fun activeStatuses(spaceId: String): List<StatusView> = room(spaceId).let { r ->
        val since = System.currentTimeMillis() - DAY_MS
        // Keeps statuses from the last 24 hours. One posted 25 hours ago has "at" below since and
        // drops out.
        r.statuses.filter { it.getLong("at") >= since }.map {
            val id = it.getString("id")
            StatusView(id, it.getString("name"), it.getString("text"), it.getString("background"),
                it.getLong("at"), r.viewed.contains(id to r.me))
        }
    }

    override fun postTextStatus(spaceId: String, text: String, background: String, font: String): String =
        append(spaceId, "status", "text" to text, "background" to background, "font" to font).getString("id")

    override fun viewStatus(spaceId: String, statusId: String) {
        val r = room(spaceId)
        if (r.statuses.none { it.getString("id") == statusId }) throw TernException.Core("no status $statusId")
        // Writes a viewed event only the first time, so repeated views add nothing.
        if ((statusId to r.me) !in r.viewed) append(spaceId, "viewed", "target" to statusId)
    }

    override fun roomStanding(spaceId: String): RoomStanding {
        val r = room(spaceId)
        // A member with no recorded join time gets epoch 0.
        val joined = r.joinedAt[r.me] ?: 0L
        // Counts moderation events whose member field is this member.
        val record = r.moderation.count { it.optString("member") == r.me }
        // Role OWNER shows as "Owner". The join date is the first ten characters of the UTC
        // instant, yyyy-MM-dd.
        return RoomStanding(listOf(
            ModStatementLine("Role", r.role(r.me).name.lowercase().replaceFirstChar { it.uppercase() }),
            ModStatementLine("Member since", java.time.Instant.ofEpochMilli(joined).toString().take(10)),
            ModStatementLine("Messages", r.messages.values.count { it.author == r.me }.toString()),
            ModStatementLine("Moderation record", if (record == 0) "clean" else "$record actions"),
        ))
    }

    // --- sync -----------------------------------------------------------------------------------

    @Volatile private var relay: WebSocketClient? = null
    // Request id to the future that joinSpace waits on; it is guarded by its own lock because the
    // socket thread completes it.
    private val pending = HashMap<String, CompletableFuture<JSONObject>>()

    /** Sends a room's events to the relay, which answers with the ones this client lacks. */
    private fun sub(spaceId: String) {
        relay?.send(JSONObject().put("op", "sub").put("room", spaceId).put("events", JSONArray(log(spaceId))))
    }

    // Turns the JSON into text and catches whatever send throws, such as on a closed socket, so
    // callers never fail on delivery.
    private fun WebSocketClient.send(o: JSONObject) = runCatching { send(o.toString()) }

    override fun startSync(relayUrl: String) {
        // Sync starts only once; later calls do nothing, even with another URL.
        if (relay != null) return
        val ws = object : WebSocketClient(URI(relayUrl)) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                // Runs on every connect, including reconnects. It says who this member is and then
                // resubscribes every room, so events written while offline go out here.
                send(JSONObject().put("op", "hello").put("member", me()))
                spaceIds().forEach { sub(it) }
            }

            // Runs on the socket's thread, so receive touches the logs and pending only under
            // their locks.
            override fun onMessage(message: String) = receive(JSONObject(message))
            // Close and error are ignored; the loop below notices the closed socket and
            // reconnects.
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(ex: Exception?) {}
        }
        relay = ws
        // Connects, and reconnects by itself whenever the relay goes away and comes back.
        Thread({
            // Checks once a second: the first attempt uses connectBlocking, later ones
            // reconnectBlocking. Failures are swallowed, and the daemon thread does not keep the
            // JVM alive.
            while (true) {
                if (!ws.isOpen) runCatching { if (ws.readyState == ReadyState.NOT_YET_CONNECTED) ws.connectBlocking() else ws.reconnectBlocking() }
                Thread.sleep(1000)
            }
        }, "tern-sync").apply { isDaemon = true }.start()
    }

    private fun receive(o: JSONObject) {
        when (o.getString("op")) {
            "events" -> {
                val room = o.getString("room")
                val events = o.getJSONArray("events").map { it as JSONObject }
                // Batches for rooms this client does not hold are ignored. Observers hear only
                // when at least one event was new.
                if (synchronized(logs) { room in logs } && store(room, events)) changed(room)
            }
            "found" -> synchronized(pending) { pending.remove(o.getString("req")) }?.complete(o)
            else -> calls.receive(o)
        }
    }

    // Sends a raw message over the relay when sync has started, and otherwise does nothing.
    internal fun signal(o: JSONObject) = relay?.send(o)

    override fun joinSpace(name: String, code: String): String {
        // Matches the uppercased code that createSpace makes, so " ab12 " finds code AB12.
        val wanted = code.trim().uppercase()
        // Refuses a code this member already holds locally, before asking the relay.
        spaceIds().map { room(it) }.firstOrNull { it.code == wanted && it.me in it.members }?.let {
            throw TernException.AlreadyJoined("already a member of ${it.name}")
        }
        val ws = relay?.takeIf { it.isOpen } ?: throw TernException.Core("not connected to the relay")
        val req = newId()
        val answer = CompletableFuture<JSONObject>()
        synchronized(pending) { pending[req] = answer }
        ws.send(JSONObject().put("op", "find").put("code", wanted).put("req", req))
        // Waits up to ten seconds. A timeout gives null and ends in BadInviteCode.
        val found = runCatching { answer.get(10, TimeUnit.SECONDS) }.getOrNull()
        val spaceId = found?.optString("room")?.takeIf { it.isNotEmpty() } ?: throw TernException.BadInviteCode("unknown invite code")
        val events = found.getJSONArray("events").map { it as JSONObject }
        // A trial replay of the relay's events, used to check membership and the code before
        // anything is stored.
        val r = Room(spaceId, events.sortedWith(eventOrder), me())
        if (r.me in r.members) throw TernException.AlreadyJoined("already a member of ${r.name}")
        // With rules at 1000 and ttl 500, expiresAt is 1500, so a join at 1600 is refused. A
        // one-use code already spent is refused as well.
        if (!r.codeValid(wanted, System.currentTimeMillis())) throw TernException.BadInviteCode("this invite code has expired or was used")
        store(spaceId, events)
        // Subscribed before the others hear of the join, so what they send next reaches this client.
        sub(spaceId)
        // A blank name joins under this member's display name; Room records this name for the
        // member.
        append(spaceId, "joined", "code" to wanted, "member" to name.ifBlank { myName() })
        return spaceId
    }

    // --- calls ----------------------------------------------------------------------------------

    override fun callSnapshot(): CallSnapshot = calls.snapshot()
    override fun deskCallsAvailable(): Boolean = true
    override fun deskCallsStart(): Boolean = calls.start()
    override fun deskCall(input: CallInput) = calls.apply(input)
    override fun deskVideoFrame(identity: String, afterSeq: ULong): DeskFrame? = calls.frame(identity, afterSeq)
}

/** A room's state, rebuilt from its events. */
internal class Room(val id: String, events: List<JSONObject>, val me: String) {
    /**
     * Body, edited, pinned and reactions change as later events in the replay name this message.
     */
    class Msg(val e: JSONObject) {
        val id: String = e.getString("id")
        val author: String = e.getString("by")
        val channel: String = e.getString("channel")
        /**
         * optString gives "" when there is no thread field, which maps to null for a top-level
         * message.
         */
        val threadRoot: String? = e.optString("thread").ifEmpty { null }
        var body: String = e.getString("body")
        var edited = false
        var pinned = false
        /**
         * Emoji to the ids of members who reacted, both in first-seen order.
         */
        val reactions = LinkedHashMap<String, MutableSet<String>>()
    }

    var name = ""
    var code = ""
    /**
     * The creator; role() makes only this id OWNER.
     */
    var owner = ""
    /**
     * Channel id to name; only "created" adds one.
     */
    val channels = LinkedHashMap<String, String>()
    /**
     * Member id to the display name of that member's latest join, or their name at creation.
     */
    val members = LinkedHashMap<String, String>()
    /**
     * The first time each member joined; later joins keep it.
     */
    val joinedAt = HashMap<String, Long>()
    val messages = LinkedHashMap<String, Msg>()
    var note = ""
    var ttl = 0L
    /**
     * When the current rules took effect; expiry counts from here.
     */
    var rulesAt = 0L
    var oneUse = false
    /**
     * True once the current code is used under one-use rules. New rules clear it.
     */
    var spent = false
    val statuses = mutableListOf<JSONObject>()
    /**
     * Pairs of (status id, viewer id).
     */
    val viewed = HashSet<Pair<String, String>>()
    val moderation = mutableListOf<JSONObject>()

    init {
        for (e in events) {
            val by = e.getString("by")
            // Looked up before the switch from messages replayed so far. An event whose target
            // sorts before its message finds nothing and has no effect.
            val target = messages[e.optString("target")]
            when (e.getString("type")) {
                "created" -> {
                    name = e.getString("space"); code = e.getString("code"); owner = by
                    channels[e.getString("channel")] = "general"
                    // Rules time starts at creation, so a later ttl without a rules event would
                    // count from here.
                    members[by] = e.getString("name"); joinedAt[by] = e.getLong("at"); rulesAt = e.getLong("at")
                }
                "joined" -> {
                    members[by] = e.getString("member"); joinedAt.putIfAbsent(by, e.getLong("at"))
                    // Spends the code only when one-use rules are in force at this point in the
                    // replay and the join used the current code.
                    if (oneUse && e.getString("code") == code) spent = true
                }
                "message" -> messages[e.getString("id")] = Msg(e)
                "reaction" -> target?.reactions?.getOrPut(e.getString("emoji")) { LinkedHashSet() }?.let {
                    // A second reaction by the same member removes theirs: Ann, Bob, Bob with one
                    // emoji leaves {Ann}.
                    if (!it.add(by)) it.remove(by)
                }
                "pin" -> target?.pinned = true
                "edit" -> if (target?.author == by) { target.body = e.getString("body"); target.edited = true }
                "note" -> note = e.getString("text")
                "rules" -> { ttl = e.getLong("ttl"); oneUse = e.getBoolean("oneUse"); rulesAt = e.getLong("at"); spent = false }
                "status" -> statuses += e
                "viewed" -> viewed += e.getString("target") to by
                "moderation" -> moderation += e
            }
        }
    }

    /** Each thread root's number of replies, counted once per rebuild. */
    private val replyCounts = messages.values.mapNotNull { it.threadRoot }.groupingBy { it }.eachCount()

    /**
     * 0 means no expiry. With 7-day rules, expiresAt is rulesAt + 604,800,000.
     */
    val expiresAt get() = if (ttl > 0) rulesAt + ttl else 0L

    /**
     * The code must match, be before expiry when there is one, and not be a spent one-use code.
     */
    fun codeValid(code: String, now: Long) = code == this.code && (expiresAt == 0L || now < expiresAt) && !(oneUse && spent)

    fun role(member: String) = if (member == owner) MemberRole.OWNER else MemberRole.MEMBER

    fun channel(channelId: String): String =
        channelId.takeIf { it in channels } ?: throw TernException.UnknownChannel("no channel $channelId")

    fun message(messageId: String): Msg = messages[messageId] ?: throw TernException.Core("no message $messageId")

    /**
     * authorName is the name stored in the event, so renames do not change old messages.
     */
    fun view(m: Msg) = MessageView(
        id = m.id, channelId = m.channel, author = m.author, authorName = m.e.getString("name"), body = m.body,
        at = m.e.getLong("at"),
        quoted = messages[m.e.optString("replyTo")]?.let { QuotedView(it.id, it.e.getString("name"), it.body) },
        reactions = m.reactions.filterValues { it.isNotEmpty() }.map { (emoji, by) -> ReactionView(emoji, by.size, me in by) },
        pinned = m.pinned, edited = m.edited, threadRoot = m.threadRoot,
        replyCount = replyCounts[m.id] ?: 0,
    )

    fun view(): SpaceView {
        // The last message in replay order, from any channel and including thread replies.
        val last = messages.values.lastOrNull()
        return SpaceView(
            id = id, name = name, messageCount = messages.size.toUInt(), preview = last?.body?.lineSequence()?.first().orEmpty(),
            latestAt = last?.e?.getLong("at") ?: joinedAt[owner] ?: 0L, online = true, inviteCode = code,
            memberCount = members.size.toUInt(), avatarRef = null, unread = 0u, awaiting = false, mls = false,
            channelCount = channels.size.toUInt(), myRole = role(me), muted = false, pinned = false, markedUnread = false,
            vaulted = false, inviteExpiresAt = expiresAt, inviteOneUse = oneUse, inviteSpent = oneUse && spent,
        )
    }
}
