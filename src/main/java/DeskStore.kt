/**
 * A blank message falls back to the class name, then to "refused" when there is none.
 */
fun Throwable.sentence(): String = message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: "refused"
