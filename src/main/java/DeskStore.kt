/**
 * Turns a Throwable into text for the UI: its message if that is not blank, else its class's
 * simple name, else "refused". Desk holds the single client that every other object calls through,
 * and DeskState derives the account list from that client's identity card.
 */
fun Throwable.sentence(): String = message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: "refused"

/** The one client of this app, and the calls the UI makes through it. */
object Desk {
    /**
     * Reading this before start has run throws, so Desk.start must run before DeskCalls or
     * DeskState touch the client.
     */
    lateinit var client: uniffi.tern_mobile.TernClientInterface
        private set

    fun start(dir: String) {
        client = uniffi.tern_mobile.TernClient(dir)
    }

    /**
     * Unlike the calls below, these two are not wrapped, so client exceptions reach the caller.
     */
    fun channels(spaceId: String) = client.channels(spaceId)
    fun messages(spaceId: String, channelId: String) = client.channelMessages(spaceId, channelId)
    fun repairKeys(spaceId: String) = runCatching { client.resetRoomKeys(spaceId) }
    fun noteReplace(spaceId: String, text: String) = runCatching { client.noteReplace(spaceId, text) }
    fun inviteRules(spaceId: String, ttlMs: Long, oneUse: Boolean) = runCatching { client.setInviteRules(spaceId, ttlMs, oneUse) }
    fun viewStatus(spaceId: String, statusId: String) = runCatching { client.viewStatus(spaceId, statusId) }
}

/** The accounts on this device: the client's one identity. */
object DeskState {
    class Account(val pubkey: String, val name: String)

    /**
     * Calls the client again on every read, and yields an empty list if that call fails.
     */
    val accounts: List<Account>
        get() = runCatching { Desk.client.myIdentityCard() }.map { listOf(Account(it.pubkey, it.displayName)) }
            .getOrDefault(emptyList())
    /**
     * Null when accounts is empty.
     */
    val activeAccountKey: String?
        get() = accounts.firstOrNull()?.pubkey
}
