// Stand-in for the host's text library (andel): an edit of a whole text, op by op.
package andel.operation

sealed class Op {
  /** How many chars of the text before the edit this op covers. */
  abstract val lenBefore: Long

  data class Retain(val len: Long) : Op() {
    override val lenBefore: Long get() = len
  }

  data class Replace(val delete: String, val insert: String) : Op() {
    override val lenBefore: Long get() = delete.length.toLong()
  }
}

data class Operation(val ops: List<Op>) {
  companion object {
    fun empty(): Operation = Operation(emptyList())

    fun replaceAt(offset: Long, deleted: String, inserted: String, textLength: Long): Operation =
      Operation(listOfNotNull(
        Op.Retain(offset).takeIf { offset > 0 },
        Op.Replace(deleted, inserted),
        Op.Retain(textLength - offset - deleted.length).takeIf { it.len > 0 },
      ))
  }
}

/**
 * Joins two operations computed against the same text: their replacements, in the order of their
 * offsets, over that text. They must not overlap.
 */
operator fun Operation.plus(other: Operation): Operation {
  if (ops.isEmpty()) return other
  if (other.ops.isEmpty()) return this
  val result = mutableListOf<Op>()
  var at = 0L
  (replacements() + other.replacements()).sortedBy { it.first }.forEach { (start, replace) ->
    require(start >= at) { "Operations overlap at $start" }
    if (start > at) result += Op.Retain(start - at)
    result += replace
    at = start + replace.lenBefore
  }
  val length = maxOf(ops.sumOf { it.lenBefore }, other.ops.sumOf { it.lenBefore })
  if (length > at) result += Op.Retain(length - at)
  return Operation(result)
}

private fun Operation.replacements(): List<Pair<Long, Op.Replace>> {
  var at = 0L
  return ops.mapNotNull { op -> (at to op).also { at += op.lenBefore }.takeIf { op is Op.Replace } }
    .map { (start, op) -> start to op as Op.Replace }
}
