/*
 * Declares the full set of client operations over spaces, channels, messages, threads, calls,
 * moderation, contacts, statuses, transcripts and on-device models, most keyed by plain string
 * ids. Many operations come in pairs where a method ending in In adds an explicit channelId to its
 * space-only sibling. Reads of message and thread pages take unsigned start and limit counts, and
 * results that can be absent are nullable. Several result types are shared between paths, so one
 * consumer can handle results from more than one source.
 */
package uniffi.tern_mobile

/**
 * Every member is abstract, so any implementation or test double has to supply all of them, and
 * callers depend only on these signatures.
 */
interface TernClientInterface {
    /**
     * Takes a finished transcript text together with its engine, language, confidence and timing
     * figures, whereas transcribeVoiceNote takes raw pcm16Le audio; both yield a TranscriptView,
     * and transcriptFor looks one up by messageId alone and returns null when there is none.
     */
    fun `acceptPlatformTranscript`(
        `spaceId`: kotlin.String,
        `channelId`: kotlin.String,
        `messageId`: kotlin.String,
        `engineId`: kotlin.String,
        `language`: kotlin.String,
        `reportedLanguage`: kotlin.String,
        `confidence`: kotlin.Float,
        `audioSeconds`: kotlin.Double,
        `transcribeSeconds`: kotlin.Double,
        `text`: kotlin.String
    ): TranscriptView

    /**
     * Returns nothing, so the caller reads its effect back through moderationCases,
     * moderationQueue or moderationLog; rule and facts are free text alongside the ModOutcome and
     * ModGround enums.
     */
    fun `actOnReport`(
        `spaceId`: kotlin.String,
        `reportId`: kotlin.String,
        `outcome`: ModOutcome,
        `ground`: ModGround,
        `rule`: kotlin.String,
        `facts`: kotlin.String
    )

    fun `activeStatuses`(`spaceId`: kotlin.String): List<StatusView>

    /**
     * petname and replacing are nullable and may be passed as null, whereas forgetContact and
     * renameContact identify a contact by fingerprintCode instead of by card.
     */
    fun `addContact`(`card`: kotlin.String,`petname`: kotlin.String?,`replacing`: kotlin.String?): ContactView

    /**
     * The tier is derived from three inputs: the AppleModelStatus, an opt-in flag and a model
     * path; aiTierLabel then turns that tier into a string.
     */
    fun `aiTier`(`apple`: AppleModelStatus,`appleOptIn`: kotlin.Boolean,`modelPath`: kotlin.String): AiTier

    fun `aiTierLabel`(`tier`: AiTier): kotlin.String

    /**
     * Returns an AppleContext; the matching verifyAppleAnswer, verifyAppleCatchUp and
     * verifyAppleReply take an AppleDraft and return SidecarAnswer, NeuralDigest and
     * SuggestionSet, the same types as sidecarAsk, catchMeUpNeural and suggestReplies.
     */
    fun `appleAskContext`(`spaceId`: kotlin.String,`channelId`: kotlin.String): AppleContext

    fun `appleCatchUpContext`(`spaceId`: kotlin.String,`channelId`: kotlin.String): AppleContext

    fun `appleStatusNote`(`status`: AppleModelStatus): kotlin.String

    /**
     * Nullable result, so callers must handle a missing path for an attachment id.
     */
    fun `attachmentPathFor`(`attachmentId`: kotlin.String): kotlin.String?

    fun `blockMember`(`spaceId`: kotlin.String,`member`: kotlin.String)

    /**
     * Returns members as the same plain strings that blockMember and unblockMember take.
     */
    fun `blockedMembers`(`spaceId`: kotlin.String): List<kotlin.String>

    /**
     * callApply, callPump and callTick all return lists of CallEffect, while callPoll returns
     * CallEvent; deskCall accepts the same CallInput but returns nothing.
     */
    fun `callApply`(`input`: CallInput): List<CallEffect>

    fun `callDiagnostics`(): List<kotlin.String>

    fun `callNote`(`line`: kotlin.String)

    fun `callPoll`(`spaceId`: kotlin.String): List<CallEvent>

    fun `callPump`(`spaceId`: kotlin.String): List<CallEffect>

    fun `callRing`(`spaceId`: kotlin.String,`target`: kotlin.String)

    /**
     * sdpMid and sdpMlineIndex mirror the WebRTC ICE candidate fields; both are non-nullable, so a
     * value must be passed for every CallSignalKind.
     */
    fun `callSignal`(
        `spaceId`: kotlin.String,
        `callId`: kotlin.String,
        `to`: kotlin.String,
        `kind`: CallSignalKind,
        `payload`: kotlin.String,
        `sdpMid`: kotlin.String,
        `sdpMlineIndex`: kotlin.Int
    )

    fun `callSnapshot`(): CallSnapshot

    fun `callTick`(): List<CallEffect>

    fun `calls`(): List<CallView>

    fun `cancelSidecar`()

    /**
     * The plain form is space-wide; catchMeUpIn narrows to one channel, and the Neural forms add a
     * modelPath and return NeuralDigest instead of Digest.
     */
    fun `catchMeUp`(`spaceId`: kotlin.String): Digest

    fun `catchMeUpIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String): Digest

    fun `catchMeUpNeural`(`spaceId`: kotlin.String,`modelPath`: kotlin.String): NeuralDigest

    fun `catchMeUpNeuralIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`modelPath`: kotlin.String): NeuralDigest

    /**
     * limit is a UInt, so negative counts cannot be expressed and Kotlin literals need the u
     * suffix, as in 50u; pageSize returns the same type.
     */
    fun `channelLatest`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`limit`: kotlin.UInt): MessagePageView

    fun `channelMessages`(`spaceId`: kotlin.String,`channelId`: kotlin.String): List<MessageView>

    fun `channelPage`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`start`: kotlin.UInt,`limit`: kotlin.UInt): MessagePageView

    /**
     * Counts before and after are taken around a given messageId, and the result is nullable,
     * unlike channelLatest and channelPage.
     */
    fun `channelPageAround`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String,`before`: kotlin.UInt,`after`: kotlin.UInt): MessagePageView?

    fun `channels`(`spaceId`: kotlin.String): List<ChannelView>

    fun `clearMyAvatar`(`spaceId`: kotlin.String)

    fun `clearRecentEmoji`()

    /**
     * Returns an unsigned count rather than Unit.
     */
    fun `clearSpaceForMe`(`spaceId`: kotlin.String): kotlin.UInt

    fun `connectionState`(): ConnState

    fun `contacts`(): List<ContactView>

    /**
     * Returns a plain String, while createSpace returns a SpaceCreated and joinSpace returns a
     * String from a name and code.
     */
    fun `createChannel`(`spaceId`: kotlin.String,`name`: kotlin.String): kotlin.String

    fun `createSpace`(`name`: kotlin.String): SpaceCreated

    fun `deleteMessage`(`spaceId`: kotlin.String,`messageId`: kotlin.String)

    fun `deleteMessageIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String)

    fun `deskCall`(`input`: CallInput)

    fun `deskCallsAvailable`(): kotlin.Boolean

    fun `deskCallsStart`(): kotlin.Boolean

    /**
     * afterSeq is an unsigned 64-bit value, and the frame result is nullable.
     */
    fun `deskVideoFrame`(`identity`: kotlin.String,`afterSeq`: kotlin.ULong): DeskFrame?

    fun `disappearing`(`spaceId`: kotlin.String,`channelId`: kotlin.String): DisappearingView

    fun `displayName`(): kotlin.String

    fun `editMessage`(`spaceId`: kotlin.String,`messageId`: kotlin.String,`newBody`: kotlin.String)

    fun `editMessageIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String,`newBody`: kotlin.String)

    fun `fileModerationAppeal`(`spaceId`: kotlin.String,`reportId`: kotlin.String,`note`: kotlin.String)

    fun `forgetContact`(`fingerprintCode`: kotlin.String)

    /**
     * Takes the source as space, channel and message ids and the destination as space and channel
     * ids, and returns a MessageView.
     */
    fun `forwardMessage`(`fromSpaceId`: kotlin.String,`fromChannelId`: kotlin.String,`messageId`: kotlin.String,`toSpaceId`: kotlin.String,`toChannelId`: kotlin.String): MessageView

    fun `hideMessage`(`spaceId`: kotlin.String,`messageId`: kotlin.String)

    fun `isConfigured`(): kotlin.Boolean

    fun `joinSpace`(`name`: kotlin.String,`code`: kotlin.String): kotlin.String

    fun `leaveSpace`(`spaceId`: kotlin.String)

    fun `markRead`(`spaceId`: kotlin.String)

    fun `markReadIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String)

    fun `markUnread`(`spaceId`: kotlin.String)

    fun `memberList`(`spaceId`: kotlin.String): List<MemberView>

    fun `members`(`spaceId`: kotlin.String): List<kotlin.String>

    fun `messages`(`spaceId`: kotlin.String): List<MessageView>

    fun `moderationAiNote`(`spaceId`: kotlin.String,`reportId`: kotlin.String,`modelPath`: kotlin.String): ModTriageHint

    /**
     * moderationCases, moderationQueue and myModeration all return List<ModCase>, the same type
     * reportMessage returns for a single case.
     */
    fun `moderationCases`(`spaceId`: kotlin.String): List<ModCase>

    fun `moderationLog`(`spaceId`: kotlin.String): List<ModLogEntry>

    fun `moderationQueue`(`spaceId`: kotlin.String): List<ModCase>

    fun `myIdentityCard`(): IdentityCard

    fun `myModeration`(`spaceId`: kotlin.String): List<ModCase>

    fun `myRole`(`spaceId`: kotlin.String): MemberRole

    fun `neuralEngineAvailable`(): kotlin.Boolean

    fun `neuralModelPresent`(`modelPath`: kotlin.String): kotlin.Boolean

    fun `noteReplace`(`spaceId`: kotlin.String,`text`: kotlin.String)

    fun `noteText`(`spaceId`: kotlin.String): kotlin.String

    fun `notifyTyping`(`spaceId`: kotlin.String)

    fun `openViewOnce`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String): ViewOnceMedia

    fun `pageSize`(): kotlin.UInt

    fun `pinMessage`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String)

    fun `pinnedMessages`(`spaceId`: kotlin.String,`channelId`: kotlin.String): List<MessageView>

    fun `plan`(): Plan

    /**
     * Media bytes come with a mime string, a caption and a Long durationMs, and the result is a
     * String, like postTextStatus.
     */
    fun `postMediaStatus`(`spaceId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`caption`: kotlin.String,`durationMs`: kotlin.Long): kotlin.String

    fun `postTextStatus`(`spaceId`: kotlin.String,`text`: kotlin.String,`background`: kotlin.String,`font`: kotlin.String): kotlin.String

    fun `presenceBeat`(`spaceId`: kotlin.String)

    fun `presenceLeave`(`spaceId`: kotlin.String)

    fun `previewCard`(`card`: kotlin.String): ScannedCard

    fun `prewarmNeuralModel`(`modelPath`: kotlin.String): kotlin.Boolean

    fun `recentEmoji`(`limit`: kotlin.UInt): List<EmojiUse>

    fun `reconnectNow`()

    fun `recordEmojiUse`(`emoji`: kotlin.String)

    fun `removeMember`(`spaceId`: kotlin.String,`member`: kotlin.String)

    fun `renameChannel`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`name`: kotlin.String)

    fun `renameContact`(`fingerprintCode`: kotlin.String,`petname`: kotlin.String)

    fun `reportMessage`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String,`reasonText`: kotlin.String): ModCase

    fun `resetRoomKeys`(`spaceId`: kotlin.String)

    fun `resolveModerationAppeal`(`spaceId`: kotlin.String,`reportId`: kotlin.String,`grant`: kotlin.Boolean,`facts`: kotlin.String)

    fun `reverseModerationDecision`(`spaceId`: kotlin.String,`reportId`: kotlin.String,`facts`: kotlin.String)

    fun `roomIdentities`(`spaceId`: kotlin.String): List<RoomIdentity>

    fun `roomInviteCard`(`spaceId`: kotlin.String): kotlin.String

    fun `roomStanding`(`spaceId`: kotlin.String): RoomStanding

    fun `savedMessages`(): List<SavedMessage>

    /**
     * Takes the same mime, bytes and durationMs as sendAttachment but returns a String instead of
     * a MessageView.
     */
    fun `sealAttachment`(`spaceId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`durationMs`: kotlin.Long): kotlin.String

    /**
     * spaceId is nullable, so a search can be made without naming a space.
     */
    fun `search`(`query`: kotlin.String,`spaceId`: kotlin.String?,`limit`: kotlin.UInt): List<SearchHit>

    fun `searchIsSemantic`(): kotlin.Boolean

    fun `sendAttachment`(`spaceId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`durationMs`: kotlin.Long): MessageView

    fun `sendAttachmentIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`durationMs`: kotlin.Long): MessageView

    fun `sendCaptionedAttachmentIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`durationMs`: kotlin.Long,`caption`: kotlin.String): MessageView

    /**
     * sendMedia and sendMediaCaptioned carry a viewOnce flag, whereas sendViewOnceIn takes no flag
     * and sendAttachmentIn takes no caption.
     */
    fun `sendMedia`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`durationMs`: kotlin.Long,`viewOnce`: kotlin.Boolean): MessageView

    fun `sendMediaCaptioned`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`durationMs`: kotlin.Long,`viewOnce`: kotlin.Boolean,`caption`: kotlin.String): MessageView

    fun `sendMessage`(`spaceId`: kotlin.String,`body`: kotlin.String): MessageView

    fun `sendMessageIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`body`: kotlin.String): MessageView

    fun `sendReplyIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`body`: kotlin.String,`replyToMessageId`: kotlin.String): MessageView

    /**
     * replyToMessageId is nullable here, unlike the required one in sendReplyIn.
     */
    fun `sendThreadReply`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`rootMessageId`: kotlin.String,`body`: kotlin.String,`replyToMessageId`: kotlin.String?): MessageView

    fun `sendViewOnceIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`mime`: kotlin.String,`bytes`: kotlin.ByteArray,`durationMs`: kotlin.Long): MessageView

    /**
     * ttlMs is a signed Long, as is the ttlMs in setInviteRules.
     */
    fun `setDisappearing`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`ttlMs`: kotlin.Long)

    fun `setInviteRules`(`spaceId`: kotlin.String,`ttlMs`: kotlin.Long,`oneUse`: kotlin.Boolean)

    fun `setMemberRole`(`spaceId`: kotlin.String,`member`: kotlin.String,`role`: MemberRole)

    fun `setMuted`(`spaceId`: kotlin.String,`muted`: kotlin.Boolean)

    fun `setMyAvatar`(`spaceId`: kotlin.String,`jpeg`: kotlin.ByteArray)

    /**
     * nickname and statusNote are both nullable.
     */
    fun `setMySpaceProfile`(`spaceId`: kotlin.String,`nickname`: kotlin.String?,`statusNote`: kotlin.String?)

    /**
     * Token is passed as a hex string, as with setVoipToken.
     */
    fun `setPushToken`(`tokenHex`: kotlin.String)

    fun `setSpacePinned`(`spaceId`: kotlin.String,`pinned`: kotlin.Boolean)

    fun `setStarred`(`spaceId`: kotlin.String,`messageId`: kotlin.String,`starred`: kotlin.Boolean)

    fun `setVaulted`(`spaceId`: kotlin.String,`vaulted`: kotlin.Boolean)

    fun `setVoipToken`(`tokenHex`: kotlin.String)

    fun `setup`(`displayName`: kotlin.String)

    fun `sidecarAsk`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`question`: kotlin.String,`modelPath`: kotlin.String): SidecarAnswer

    fun `spaceHome`(`spaceId`: kotlin.String): SpaceHome

    fun `spaceProfiles`(`spaceId`: kotlin.String): List<SpaceProfile>

    fun `spaces`(): List<SpaceView>

    /**
     * spaces and vaultedSpaces return the same List<SpaceView> type that this flag-taking form
     * returns.
     */
    fun `spacesImpl`(`vaultedOnly`: kotlin.Boolean): List<SpaceView>

    fun `startSync`(`relayUrl`: kotlin.String)

    /**
     * Takes a SpaceObserver and returns nothing.
     */
    fun `subscribe`(`observer`: SpaceObserver)

    fun `suggestReplies`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`modelPath`: kotlin.String): SuggestionSet

    fun `threadLatest`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`rootMessageId`: kotlin.String,`limit`: kotlin.UInt): ThreadView?

    fun `threadMarks`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageIds`: List<kotlin.String>): List<ThreadMark>

    /**
     * The return type is nullable, like threadLatest, and start and limit are unsigned.
     */
    fun `threadPage`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`rootMessageId`: kotlin.String,`start`: kotlin.UInt,`limit`: kotlin.UInt): ThreadView?

    fun `threadPageSize`(): kotlin.UInt

    /**
     * Returns null when no root is given back for the message.
     */
    fun `threadRootOf`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String): kotlin.String?

    fun `toggleReaction`(`spaceId`: kotlin.String,`messageId`: kotlin.String,`emoji`: kotlin.String)

    /**
     * Same arguments as toggleReaction plus an explicit channelId.
     */
    fun `toggleReactionIn`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String,`emoji`: kotlin.String)

    /**
     * Audio is passed as a ByteArray named pcm16Le together with a language string.
     */
    fun `transcribeVoiceNote`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String,`language`: kotlin.String,`pcm16Le`: kotlin.ByteArray): TranscriptView

    fun `transcriptFor`(`messageId`: kotlin.String): TranscriptView?

    fun `transcriptionEngineLabel`(`engineId`: kotlin.String): kotlin.String

    fun `transcriptionModelPath`(): kotlin.String

    fun `transcriptionStatus`(): TranscriptionStatus

    /**
     * Returns the export as a single String.
     */
    fun `transparencyExport`(`spaceId`: kotlin.String): kotlin.String

    fun `typingUsers`(`spaceId`: kotlin.String): List<kotlin.String>

    fun `unblockMember`(`spaceId`: kotlin.String,`member`: kotlin.String)

    fun `unloadNeuralModel`()

    fun `unloadSpeechModel`()

    fun `unpinMessage`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`messageId`: kotlin.String)

    fun `vaultedSpaces`(): List<SpaceView>

    fun `verifyAppleAnswer`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`question`: kotlin.String,`draft`: AppleDraft): SidecarAnswer

    fun `verifyAppleCatchUp`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`draft`: AppleDraft): NeuralDigest

    fun `verifyAppleReply`(`spaceId`: kotlin.String,`channelId`: kotlin.String,`draft`: AppleDraft): SuggestionSet

    fun `viewStatus`(`spaceId`: kotlin.String,`statusId`: kotlin.String)

    fun `voiceAnnounce`(`spaceId`: kotlin.String,`roomId`: kotlin.String,`leaving`: kotlin.Boolean)

    /**
     * Unsigned seconds value, the type voiceAnnounce callers receive here.
     */
    fun `voiceHeartbeatSecs`(): kotlin.UInt

    fun `voiceRoomCreate`(`spaceId`: kotlin.String,`name`: kotlin.String): kotlin.String

    fun `voiceRooms`(`spaceId`: kotlin.String): List<VoiceRoomView>

    fun `whoIsAround`(`spaceId`: kotlin.String): List<Occupant>

    /**
     * The avatar is a nullable String here, whereas setMyAvatar takes JPEG bytes and clearMyAvatar
     * takes only a spaceId.
     */
    fun `writeAvatar`(`spaceId`: kotlin.String,`avatar`: kotlin.String?)

    /**
     * An empty companion object lets extension members be declared on TernClientInterface itself.
     */
    companion object
}
