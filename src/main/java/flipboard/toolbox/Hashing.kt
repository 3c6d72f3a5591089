package flipboard.toolbox

/** Combines hash codes. */
object Hashing {
    /** One hash for a series of hash codes, as List.hashCode would give. */
    @JvmStatic
    fun hash(values: IntArray): Int {
        var result = 1
        for (v in values) {
            result = 31 * result + v
        }
        return result
    }
}
