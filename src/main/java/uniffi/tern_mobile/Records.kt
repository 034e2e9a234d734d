package uniffi.tern_mobile

/** Told which space changed when events for it arrive from the relay. */
interface SpaceObserver {
    fun onSpaceChanged(spaceId: String)
}

enum class MemberRole { OWNER, MEMBER }

data class SpaceCreated(val spaceId: String, val channelId: String)

data class ChannelView(val id: String, val name: String)

data class QuotedView(val messageId: String, val authorName: String, val body: String)

data class ReactionView(val emoji: String, val count: Int, val mine: Boolean)

data class MessageView(
    val id: String,
    val channelId: String,
    val author: String,
    val authorName: String,
    val body: String,
    val at: Long,
    val quoted: QuotedView?,
    val reactions: List<ReactionView>,
    val pinned: Boolean,
    val edited: Boolean,
    val threadRoot: String?,
    val replyCount: Int,
)

data class ThreadView(val root: MessageView, val replies: List<MessageView>)

data class MemberView(val identity: String, val name: String, val role: MemberRole, val isMe: Boolean)

data class IdentityCard(val pubkey: String, val displayName: String)

data class StatusView(
    val id: String,
    val authorName: String,
    val text: String,
    val background: String,
    val at: Long,
    val viewed: Boolean,
)

data class ModStatementLine(val label: String, val value: String)

data class RoomStanding(val lines: List<ModStatementLine>)

enum class CallPhase { IDLE, DIALING, RINGING, CONNECTING, ACTIVE }

enum class CallNotice { NONE, DECLINED, NO_ANSWER, THEY_WERE_BUSY, MISSED_WHILE_BUSY }

data class CallParticipant(val identity: String, val name: String, val videoOn: Boolean, val speaking: Boolean)

data class CallSnapshot(
    val phase: CallPhase = CallPhase.IDLE,
    val spaceId: String = "",
    val peerName: String = "",
    val isVideo: Boolean = false,
    val isRoom: Boolean = false,
    val remoteRinging: Boolean = false,
    val startedAtMs: Long = 0,
    val muted: Boolean = false,
    val cameraOn: Boolean = false,
    val remoteVideo: Boolean = false,
    val cameraDenied: Boolean = false,
    val micDenied: Boolean = false,
    val held: Boolean = false,
    val sfu: Boolean = false,
    val minimized: Boolean = false,
    val participants: List<CallParticipant> = emptyList(),
    val notice: CallNotice = CallNotice.NONE,
    val noticePeer: String = "",
)

sealed class CallInput {
    data class PlaceCall(val spaceId: String, val member: String?, val video: Boolean) : CallInput()
    object Accept : CallInput()
    object Decline : CallInput()
    object HangUp : CallInput()
    object ToggleMute : CallInput()
    object ToggleCamera : CallInput()
    object SwitchToVideo : CallInput()
    data class AddPerson(val member: String) : CallInput()
    data class SetMinimized(val minimized: Boolean) : CallInput()
    object DismissNotice : CallInput()
    data class RejoinCall(val spaceId: String) : CallInput()
    data class JoinRoomAudio(val spaceId: String, val roomId: String) : CallInput()
    data class SetRoomPresence(val roomId: String, val inside: Boolean) : CallInput()
}

/** One raw RGBA video frame. */
class DeskFrame(val seq: ULong, val width: Int, val height: Int, val rgba: ByteArray)
