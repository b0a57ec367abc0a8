package com.renrivio.haku_x.data

/** A physical input: a keyboard / controller key code, or a controller axis + direction. */
sealed class Binding {
    data class Key(val code: Int) : Binding()
    data class Axis(val axis: Int, val dir: Int) : Binding()   // dir = -1 or +1

    /**
     * Key(66) gives "k66" and Axis(1, -1) gives "a1-". Any non-negative dir encodes as "+".
     */
    fun encode(): String = when (this) {
        is Key -> "k$code"
        is Axis -> "a$axis${if (dir < 0) "-" else "+"}"
    }

    companion object {
        /**
         * Returns null for unparseable input. Any final axis character except '-' decodes as +1.
         */
        fun decode(s: String): Binding? = when {
            s.startsWith("k") -> s.drop(1).toIntOrNull()?.let { Key(it) }
            s.startsWith("a") && s.length > 2 -> {
                val axis = s.substring(1, s.length - 1).toIntOrNull() ?: return null
                Axis(axis, if (s.last() == '-') -1 else 1)
            }
            else -> null
        }
    }
}
