package l5

object a_2 {
    /** The filename split into base and extension (with its dot, or empty). */
    @JvmStatic
    fun V(filename: String): Pair<String, String> {
        val dot = filename.lastIndexOf('.')
        return if (dot <= 0) Pair(filename, "") else Pair(filename.substring(0, dot), filename.substring(dot))
    }
}
