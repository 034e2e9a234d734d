import uniffi.tern_mobile.ModStatementLine

object StatementLineFormatter : (ModStatementLine) -> CharSequence {
    /**
     * Joins label and value with a colon, e.g. "Rank: 3".
     */
    override fun invoke(it: ModStatementLine): CharSequence = "${it.label}: ${it.value}"
}
