package com.zaldarel.swifttask.util

/**
 * Just a simple CharSequence helper with
 * no interesting business logic
 */
class CharSequenceHelper {
    companion object {
        /**
         * Function counts all characters that are between
         * start and the next occurrence of the given char.
         */
        fun countUntilNext(text: CharSequence, start: Int, char: Char): Int {
            // Returns the distance from start to the next char, or to the end of the text if there
            // is none. For example, "ab,c" with start 0 and ',' gives 2, and "abc" with start 1
            // and ',' gives 2.
            var res: Int = -1

            for (i in start until text.length) {
                if (char == text[i]) {
                    res = i
                    break
                }
            }

            if (res == -1) {
                res = text.length
            }

            return res - start
        }
    }
}
