package uk.co.elvilio.shared

/** Whether [mine], a dotted numeric version, is below [min]. Missing or
 * non-numeric parts count as 0. */
fun versionOlder(
  mine: String,
  min: String,
): Boolean {
  val a = mine.split('.').map { it.toIntOrNull() ?: 0 }
  val b = min.split('.').map { it.toIntOrNull() ?: 0 }
  for (i in 0 until maxOf(a.size, b.size)) {
    val av = a.getOrElse(i) { 0 }
    val bv = b.getOrElse(i) { 0 }
    if (av != bv) return av < bv
  }
  return false
}
