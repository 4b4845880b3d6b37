/*
 * Classifies a hex color string by exact membership in a fixed light list; any other string,
 * including the same color in different case or format, counts as dark.
 */
package com.zaldarel.swifttask.util

class MaterialColorHelper {
    companion object {
        private val lightColors = arrayOf(
            "#00BCD4", "#4CAF50", "#8BC34A", "#CDDC39",
            "#FFEB3B", "#FFC107", "#FF9800", "#FF5722",
            "#E0E0E0", "#E8E8E8", "#ffe8e8e8"
        )

        fun isDarkColor(colorCode: String): Boolean {
            return !lightColors.contains(colorCode)
        }

        fun isLightColor(colorCode: String): Boolean {
            return lightColors.contains(colorCode)
        }
    }

}
