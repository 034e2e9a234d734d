/*
 * Formats a statement line as its label, a colon and space, then its value.
 */
import uniffi.tern_mobile.ModStatementLine

object StatementLineFormatter : (ModStatementLine) -> CharSequence {
    override fun invoke(line: ModStatementLine): CharSequence = "${line.label}: ${line.value}"
}
