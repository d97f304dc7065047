package com.jaltelio.common_library.utils

/**
 * Lists travel as one string joined with SEPARATOR, and are split on the same separator.
 */
object StringUtils {

    private const val SEPARATOR = ","

    /**
     * "a,b,c" -> [a, b, c]; an empty string gives an empty list.
     */
    fun stringToList(str: String): List<String> {
        if (str.isEmpty()) return ArrayList()
        return str.split(SEPARATOR)
    }

    /**
     * [a, b, c] -> "a,b,c"; an empty list gives "".
     */
    fun listToString(list: List<String>): String = list.joinToString(SEPARATOR)
}
