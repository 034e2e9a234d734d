import uniffi.tern_mobile.SpaceView
import uniffi.tern_mobile.StatusView

class ViewStatusAction(
    private val room: SpaceView,
    private val status: StatusView,
    private val bump: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Records the status as viewed in this room, then bumps to refresh.
        Desk.viewStatus(room.id, status.id); bump()
    }
}
