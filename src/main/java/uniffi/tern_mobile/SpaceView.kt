package uniffi.tern_mobile

/**
 * Equality, hashCode and copy cover every constructor field, local flags like muted and pinned
 * included. All fields are var, so changing one after the view is stored as a set element or map
 * key makes that entry unreachable.
 */
data class SpaceView (
    var `id`: kotlin.String, 
    var `name`: kotlin.String, 
    /**
     * Messages committed to this space.
     */
    var `messageCount`: kotlin.UInt, 
    /**
     * Latest message body, one line.
     */
    var `preview`: kotlin.String, 
    /**
     * Timestamp of the latest message.
     */
    var `latestAt`: kotlin.Long, 
    /**
     * A client is currently serving this space.
     */
    var `online`: kotlin.Boolean, 
    /**
     * The shareable invite code.
     */
    var `inviteCode`: kotlin.String, 
    /**
     * Current membership size.
     */
    var `memberCount`: kotlin.UInt, 
    /**
     * Avatar blob ref, if any.
     */
    var `avatarRef`: kotlin.String?, 
    /**
     * Unread message count; 0 leaves the unread badge dark.
     */
    var `unread`: kotlin.UInt, 
    /**
     * Latest message waits on a reply.
     */
    var `awaiting`: kotlin.Boolean, 
    /**
     * The space uses MLS sealing.
     */
    var `mls`: kotlin.Boolean, 
    /**
     * Channels in the space.
     */
    var `channelCount`: kotlin.UInt, 
    /**
     * Caller's current role.
     */
    var `myRole`: MemberRole, 
    /**
     * Caller's local mute.
     */
    var `muted`: kotlin.Boolean, 
    /**
     * Caller's local pin.
     */
    var `pinned`: kotlin.Boolean, 
    /**
     * Caller's local "mark unread".
     */
    var `markedUnread`: kotlin.Boolean, 
    /**
     * Vault lock armed on this device.
     */
    var `vaulted`: kotlin.Boolean, 
    /**
     * Invite expiry and single-use state.
     */
    var `inviteExpiresAt`: kotlin.Long, 
    var `inviteOneUse`: kotlin.Boolean, 
    var `inviteSpent`: kotlin.Boolean
) {
    /**
     * An empty companion still lets extensions be declared on SpaceView.Companion and called as
     * SpaceView.f(); deleting it breaks any such extension.
     */
    companion object
}
