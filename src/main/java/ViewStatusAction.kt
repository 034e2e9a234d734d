import uniffi.tern_mobile.SpaceView
import uniffi.tern_mobile.StatusView

class ViewStatusAction(
    private val room: SpaceView,
    private val s: StatusView,
    private val bump: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Records status s as viewed in this room, then bumps to refresh.
        Desk.viewStatus(room.id, s.id); bump()
    }
}
