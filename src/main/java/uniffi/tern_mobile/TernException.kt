/*
 * Defines a closed set of client errors, each carrying only a message; because the base is sealed,
 * a when over a TernException can cover all seven subclasses with no else branch.
 */
package uniffi.tern_mobile

sealed class TernException(
    message: String
) : kotlin.Exception(message) {
    class UnknownSpace (
        message: String
    ) : TernException(message)

    class NotConfigured (
        message: String
    ) : TernException(message)

    class BadInviteCode (
        message: String
    ) : TernException(message)

    class AlreadyJoined (
        message: String
    ) : TernException(message)

    class UnknownChannel (
        message: String
    ) : TernException(message)

    class NotAllowed (
        message: String
    ) : TernException(message)

    class Core (
        message: String
    ) : TernException(message)

}
