/*
 * Reverses each run of right-to-left characters in place while leaving all other characters in
 * their original order.
 */
package com.xiaomi.json.parser.utils

object StringUtils {

    fun reverseRTLSegments(input: String): String {
        val result = StringBuilder()
        var rtlBuffer = StringBuilder()

        for (char in input) {
            if (isRTLChar(char)) {
                // Prepending builds each run backwards, so a, R1, R2, b becomes a, R2, R1, b; any
                // non-RTL character, including a digit or space, ends the run.
                rtlBuffer.insert(0, char)
            } else {
                if (rtlBuffer.isNotEmpty()) {
                    result.append(rtlBuffer)
                    rtlBuffer = StringBuilder()
                }
                result.append(char)
            }
        }

        if (rtlBuffer.isNotEmpty()) {
            result.append(rtlBuffer)
        }

        return result.toString()
    }

    fun isRTLChar(char: Char): Boolean {
        val directionality = Character.getDirectionality(char)
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
    }
}
